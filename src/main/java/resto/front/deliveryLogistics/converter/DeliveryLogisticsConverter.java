/*
 * Translates between the front end's delivery-logistics DTOs and the data objects exchanged with
 * the logistics service, in both directions. The batch path turns one courier-assignment request
 * DTO into a single service request. It then turns the service response back into a response DTO
 * with routes and per-order errors. The come-back-time path builds one request per courier-order
 * pair, each with a single courier and a single order, and folds the resulting responses into one
 * DTO with one entry per response. Both request paths read the LogisticsSettings singleton through
 * the EntityManager and apply its values to every order and to the settings object.
 */
package resto.front.deliveryLogistics.converter;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersRequest;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersResponse;
import resto.front.deliveryLogistics.data.Courier;
import resto.front.deliveryLogistics.data.Leg;
import resto.front.deliveryLogistics.data.LogisticsAddress;
import resto.front.deliveryLogistics.data.LogisticsOrder;
import resto.front.deliveryLogistics.data.OrderError;
import resto.front.deliveryLogistics.data.OrderErrorType;
import resto.front.deliveryLogistics.data.RequestErrorType;
import resto.front.deliveryLogistics.data.Route;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersRequestDto;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersResponseDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeRequestDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeResponseDto;
import resto.front.deliveryLogistics.dto.CourierDto;
import resto.front.deliveryLogistics.dto.LegDto;
import resto.front.deliveryLogistics.dto.LogisticAddressDto;
import resto.front.deliveryLogistics.dto.OrderDto;
import resto.front.deliveryLogistics.dto.OrderErrorDto;
import resto.front.deliveryLogistics.dto.RouteDto;
import resto.licensing.LicenseService;
import resto.utils.DateUtils;

public class DeliveryLogisticsConverter {

	/**
	 * Widens each order's delivery window by the configured maximum delay and copies couriers
	 * field by field. The terminal address becomes the storage address in the converted settings.
	 */
	public static AssignCouriersToOrdersRequest convert(
			AssignCouriersToOrdersRequestDto assignCouriersToOrdersRequestDto) {
		AssignCouriersToOrdersRequest assignCouriersToOrdersRequest = new AssignCouriersToOrdersRequest();

		// Loaded once and reused for every order and for the settings, so all orders in one
		// request share the same delay value.
		LogisticsSettings settings = RestoServiceLocator.get(EntityManager.class)
				.getSingleton(LogisticsSettings.class);

		List<LogisticsOrder> orders = Lists.newArrayList();
		orders.addAll(
				assignCouriersToOrdersRequestDto.getOrders().stream()
				.map(o -> convert(o, settings.getMaximumTimeDelayInMinute())).collect(Collectors.toList()));

		List<Courier> couriers = Lists.newArrayList();
		couriers.addAll(
				assignCouriersToOrdersRequestDto.getCouriers().stream().map(DeliveryLogisticsConverter::convert)
				.collect(Collectors.toList()));

		assignCouriersToOrdersRequest.setOrders(orders);
		assignCouriersToOrdersRequest.setCouriers(couriers);

		LogisticsAddress address = new LogisticsAddress(assignCouriersToOrdersRequestDto.getTerminalAddress());
		assignCouriersToOrdersRequest.setSettings(convert(settings, address));

		return assignCouriersToOrdersRequest;
	}

	/**
	 * Each courier-order entry in the map yields its own request, so the returned list has one
	 * element per entry, in the map's iteration order. An empty map gives an empty list.
	 */
	public static List<AssignCouriersToOrdersRequest> convert(
			CourierComeBackTimeRequestDto request) {
		List<AssignCouriersToOrdersRequest> requestsToLogisticsService = Lists.newArrayList();
		LogisticsSettings logisticsSettings = RestoServiceLocator.get(EntityManager.class)
				.getSingleton(LogisticsSettings.class);

		//Предзначен для сервиса логистики
		request.getCouriersWithOrder().forEach((courierDto, orderDto) -> {
			AssignCouriersToOrdersRequest currentRequest = new AssignCouriersToOrdersRequest();
			// Here the order's own address becomes the storage address, and just below the order's
			// destination is replaced by the terminal address, the reverse of the batch request.
			// The leg time in the reply is what convertToCourierComeBackTimeResponse reports as
			// the come-back time. An order without an address gives a null storage address.
			resto.front.deliveryLogistics.data.LogisticsSettings settings = convert(logisticsSettings,
					convert(orderDto.getAddress()));
			LogisticsOrder order = convert(orderDto, logisticsSettings.getMaximumTimeDelayInMinute());
			order.setAddress(new LogisticsAddress(request.getTerminalAddress()));
			Courier courier = convert(courierDto);

			currentRequest.setOrders(Arrays.asList(order));
			currentRequest.setCouriers(Arrays.asList(courier));
			currentRequest.setSettings(settings);

			requestsToLogisticsService.add(currentRequest);
		});

		return requestsToLogisticsService;
	}

	/**
	 * Builds the service-side settings; the exceeding strategy is sent as its numeric id, and the
	 * unloading time in minutes becomes a Duration, so 5 becomes PT5M.
	 */
	public static resto.front.deliveryLogistics.data.LogisticsSettings convert(
			@NotNull LogisticsSettings logisticsSettings,
			@NotNull LogisticsAddress terminalAddress) {
		resto.front.deliveryLogistics.data.LogisticsSettings settings =
				new resto.front.deliveryLogistics.data.LogisticsSettings();
		settings.setMaxCourierWeight(logisticsSettings.getMaxCourierWeight());
		settings.setOrderUnloadingTime(Duration.ofMinutes(logisticsSettings.getOrderUnloadingTimeInMinute()));
		settings.setExceedingStrategy(logisticsSettings.getExceedingStrategy().getId());
		// The client id comes from the license service for the current department, not from the
		// stored settings.
		settings.setClientId(LicenseService.processAndGetCrmIdOfCurrentDepartment());
		settings.setUsePredictedTime(logisticsSettings.isUsePredictedTime());
		settings.setStorageAddress(terminalAddress);

		return settings;
	}

	/**
	 * Error text and code are copied whether or not routes are present; the code becomes a
	 * RequestErrorType through its id lookup.
	 */
	public static AssignCouriersToOrdersResponseDto convert(
			AssignCouriersToOrdersResponse assignCouriersToOrdersResponse) {

		AssignCouriersToOrdersResponseDto assignCouriersToOrdersResponseDto =
				new AssignCouriersToOrdersResponseDto();

		assignCouriersToOrdersResponseDto.setError(assignCouriersToOrdersResponse.getError());
		assignCouriersToOrdersResponseDto.setErrorType(
				RequestErrorType.getRequestErrorById(assignCouriersToOrdersResponse.getErrorCode()));

		// Null routes or order errors in the service response leave the matching DTO lists unset
		// rather than empty. Null elements inside them stay null, because the element converters
		// return null for null.
		if (assignCouriersToOrdersResponse.getRoutes() != null) {
			List<RouteDto> routes = Lists.newArrayList();
			routes.addAll(
					assignCouriersToOrdersResponse.getRoutes().stream().map(DeliveryLogisticsConverter::convert)
					.collect(Collectors.toList()));
			assignCouriersToOrdersResponseDto.setRoutes(routes);
		}

		if (assignCouriersToOrdersResponse.getOrdersWithErrors() != null) {
			List<OrderErrorDto> ordersWithErrors = Lists.newArrayList();
			ordersWithErrors.addAll(
					assignCouriersToOrdersResponse.getOrdersWithErrors().stream()
					.map(DeliveryLogisticsConverter::convert)
					.collect(Collectors.toList()));
			assignCouriersToOrdersResponseDto.setOrdersWithErrors(ordersWithErrors);
		}

		return assignCouriersToOrdersResponseDto;
	}

	/**
	 * Produces one CourierComeBackTimeDto per response, in iteration order, each carrying that
	 * response's error. Courier, order and time are filled only for an error-free response with
	 * routes.
	 */
	public static CourierComeBackTimeResponseDto convertToCourierComeBackTimeResponse(
			Iterable<AssignCouriersToOrdersResponse> responses) {
		CourierComeBackTimeResponseDto response = new CourierComeBackTimeResponseDto();

		response.setCouriersComeBackTimes(Lists.newArrayList());
		responses.forEach(r -> {
			CourierComeBackTimeDto currentCourierComeBackTimeInfo = new CourierComeBackTimeDto();
			currentCourierComeBackTimeInfo.setError(r.getError());
			currentCourierComeBackTimeInfo.setErrorType(RequestErrorType.getRequestErrorById(r.getErrorCode()));

			if (r.getErrorCode() == RequestErrorType.WITHOUT_ERROR.getId() && r.getRoutes() != null) {
				// Only the first route and its first leg are read, matching the one-courier,
				// one-order requests built by the come-back-time convert. A successful response is
				// expected to hold at least one route with at least one leg.
				Route currentRoute = r.getRoutes().iterator().next();
				Leg currentLeg = currentRoute.getPath().iterator().next();

				if (currentLeg != null) {
					currentCourierComeBackTimeInfo.setCourierId(currentRoute.getCourierId());
					currentCourierComeBackTimeInfo.setOrderId(currentLeg.getOrderId());
					currentCourierComeBackTimeInfo.setComeBackTime(currentLeg.getTime());
				}
			}

			response.getCouriersComeBackTimes().add(currentCourierComeBackTimeInfo);
		});

		return response;
	}

	private static Courier convert(CourierDto courierDto) {
		return new Courier(courierDto.getId(), courierDto.getStartWorkingHours(),
				courierDto.getEndWorkingHours(), courierDto.getRating());
	}

	/**
	 * Copies only city, street, building and house; a null DTO gives a null address, which callers
	 * pass on unchanged.
	 */
	@Nullable
	private static LogisticsAddress convert(LogisticAddressDto addressDto) {
		if (addressDto == null) {
			return null;
		}

		LogisticsAddress address = new LogisticsAddress();
		address.setCity(addressDto.getCity());
		address.setStreet(addressDto.getStreet());
		address.setBuilding(addressDto.getBuilding());
		address.setHouse(addressDto.getHouse());
		return address;
	}

	/**
	 * The delivery window is centred on the requested delivery time: with delivery at 12:00 and
	 * maximumTimeDelay 15, the interval runs from 11:45 to 12:15. A null address in the DTO gives
	 * a null order address.
	 */
	private static LogisticsOrder convert(OrderDto orderDto, int maximumTimeDelay) {
		LogisticsOrder order = new LogisticsOrder();
		order.setId(orderDto.getId());
		order.setAddress(convert(orderDto.getAddress()));
		order.setCourierId(orderDto.getCourierId());

		Date deliveryTime = orderDto.getDeliveryTime();
		order.setDeliveryIntervalStart(DateUtils.toDate(
				DateUtils.toLocalDateTime(deliveryTime).minusMinutes(maximumTimeDelay)));
		order.setDeliveryIntervalEnd(DateUtils.toDate(
				DateUtils.toLocalDateTime(deliveryTime).plusMinutes(maximumTimeDelay)));

		order.setWeight(orderDto.getWeight());
		order.setPredictedTime(orderDto.getPredictedTime());

		return order;
	}

	@Nullable
	private static RouteDto convert(Route route) {
		if (route == null) {
			return null;
		}

		RouteDto routeDto = new RouteDto();
		routeDto.setCourierId(route.getCourierId());
		List<LegDto> path = Lists.newArrayList();
		path.addAll(route.getPath().stream().map(DeliveryLogisticsConverter::convert).collect(Collectors.toList()));
		routeDto.setPath(path);

		return routeDto;
	}

	@Nullable
	private static LegDto convert(Leg leg) {
		if (leg == null) {
			return null;
		}

		LegDto legDto = new LegDto();
		legDto.setOrderId(leg.getOrderId());
		legDto.setDeliveryIntervalStart(leg.getDeliveryIntervalStart());
		legDto.setDeliveryIntervalEnd(leg.getDeliveryIntervalEnd());
		legDto.setTime(leg.getTime());

		return legDto;
	}

	/**
	 * The numeric error code is mapped to OrderErrorType through its id lookup; order id and error
	 * text are copied as is.
	 */
	@Nullable
	private static OrderErrorDto convert(OrderError orderError) {
		if (orderError == null) {
			return null;
		}

		OrderErrorDto orderErrorDto = new OrderErrorDto();
		orderErrorDto.setOrderId(orderError.getOrderId());
		orderErrorDto.setError(orderError.getError());
		orderErrorDto.setErrorType(OrderErrorType.getOrderErrorById(orderError.getErrorCode()));

		return orderErrorDto;
	}
}
