/*
 * Serves external order requests against the local delivery store: it creates and checks orders,
 * reads orders and customer delivery history, and updates couriers, delivery status, opinions and
 * problems. Each public method wraps its work in a HibernateSession call, using
 * execAndUpdateRevision for writes and exec for reads, mostly with the terminal session's timeout.
 * Incoming requests pass through OrderRequestValidator, then OrderRequestConverter, then the
 * delivery services. Stored DeliveryOrder entities flow back through the static and instance
 * convert methods into response DTOs. Failures are reported only by throwing
 * IikoBizRequestProcessException with a technical message, a string code and a localized user
 * message, so the boolean results here are always true when a call returns.
 */
package resto.iikonet.orders;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.sales.OrderServiceType;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.brand.out.BrandInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerDto;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.dao.DeliveryCourierLocationDao;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.dao.DeliveryOrdersDraftDao;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.order.DeliveryCourierLocation;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderGuest;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;
import resto.delivery.services.DeliveryOrderEventsService;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.User;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.address.service.StreetSearcher;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryRestrictionItem;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliveryRestrictionsMode;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;
import resto.front.delivery.geocode.DeliveryZone;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkloadService;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyItemResponse;
import resto.front.survey.SurveyType;
import resto.frontDelivery.checkers.CheckerResult;
import resto.frontDelivery.dto.AutoAssignResult;
import resto.frontDelivery.dto.CheckExternalDeliveryResult;
import resto.frontDelivery.dto.ExternalDeliveryUpdate;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.services.DeliveryOrdersFrontService;
import resto.frontDelivery.services.DeliveryRestrictionsService;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.deliveryHistory.CustomerDeliveryHistory;
import resto.iikonet.deliveryHistory.CustomersDeliveryHistoryResponse;
import resto.iikonet.deliveryHistory.DeliveryHistoryOrderInfo;
import resto.iikonet.deliveryHistory.DeliveryHistoryResponse;
import resto.iikonet.deliverySettings.DeliverySettingsService;
import resto.iikonet.deliverySettings.deliveryRestrictions.DeliveryRestrictionItemInfo;
import resto.iikonet.deliverySettings.deliveryTerminals.DeliveryTerminalInfo;
import resto.iikonet.orders.converters.OrderRequestConverter;
import resto.iikonet.orders.payments.DeliveryPaymentItem;
import resto.iikonet.orders.validators.DeliveryServiceProductInfo;
import resto.iikonet.orders.validators.OrderRequestValidator;
import resto.iikonet.protocol.DeliveryTerminalProtocol;
import resto.iikonet.rmsSettings.organizationUser.OrganizationUserService;
import resto.iikonet.survey.DeliveryOpinion;
import resto.iikonet.survey.DeliveryOpinionResponse;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.Pair;
import resto.utils.Util;

/**
 * All collaborators are injected through the constructor and held in final fields, and the class
 * keeps no other state of its own; services that are not injected are fetched from
 * RestoServiceLocator at the point of use.
 */
public class ExternalOrderService {

	@NotNull
	private final EntityManager entityManager;
	/**
	 * Loads and saves DeliveryOrder entities; every read path and most write paths here go through
	 * it, including the split-order lookup used when building OrderInfo.
	 */
	@NotNull
	private final DeliveryOrdersDao deliveryOrdersDao;
	/**
	 * Consulted only by assignCourier, where any existing draft for the order blocks the
	 * assignment.
	 */
	@NotNull
	private final DeliveryOrdersDraftDao deliveryOrdersDraftDao;
	@NotNull
	private final DeliveryTerminalDao deliveryTerminalDao;
	/**
	 * Used only by convertToOrderCourierInfo to attach the courier's last known location to an
	 * order response.
	 */
	@NotNull
	private final DeliveryCourierLocationDao deliveryCourierLocationDao;
	/**
	 * Turns an OrderRequest into an ExternalDeliveryUpdate for both create and check, and also
	 * resolves a delivery terminal by id for getDeliveryOrders.
	 */
	@NotNull
	private final OrderRequestConverter requestConverter;
	/**
	 * Runs first in both createOrderInternal and checkCreateOrderInternal, before the converter
	 * sees the request.
	 */
	@NotNull
	private final OrderRequestValidator requestValidator;
	/**
	 * Used only by checkAddressInternal to resolve the street named in an address before any zone
	 * search.
	 */
	@NotNull
	private final StreetSearcher streetSearcher;

	public ExternalOrderService(@NotNull EntityManager entityManager,
							   @NotNull DeliveryOrdersDao deliveryOrdersDao,
							   @NotNull DeliveryOrdersDraftDao deliveryOrdersDraftDao,
							   @NotNull DeliveryTerminalDao deliveryTerminalDao,
							   @NotNull DeliveryCourierLocationDao deliveryCourierLocationDao,
							   @NotNull OrderRequestConverter requestConverter,
							   @NotNull OrderRequestValidator requestValidator,
							   @NotNull StreetSearcher streetSearcher) {
		this.entityManager = entityManager;
		this.deliveryOrdersDao = deliveryOrdersDao;
		this.deliveryOrdersDraftDao = deliveryOrdersDraftDao;
		this.deliveryCourierLocationDao = deliveryCourierLocationDao;
		this.deliveryTerminalDao = deliveryTerminalDao;
		this.requestConverter = requestConverter;
		this.requestValidator = requestValidator;
		this.streetSearcher = streetSearcher;
	}

	/**
	 * Maps an order type to its DTO, passing the service type as its enum name rather than the
	 * enum itself, together with the id, name and revision.
	 */
	@NotNull
	private static OrderTypeInfo convertToOrderTypeInfo(@NotNull OrderType orderType) {
		return new OrderTypeInfo(orderType.getId().toUUID(), orderType.getName(), orderType.getOrderServiceType().name(), orderType.getRevision());
	}

	/**
	 * Builds the public view of a delivery terminal, whose restaurant id is the crmId of the
	 * terminal's department. It throws when the terminal has no department or when that
	 * department's crmId is null or empty, so any caller that converts a terminal, such as
	 * convertToOrderInfo, fails as a whole in those cases. The display name falls back to the
	 * plain name when the custom name is empty.
	 */
	@NotNull
	public static DeliveryTerminalInfo convertToDeliveryTerminalInfo(@NotNull DeliveryTerminal deliveryTerminal) {
		Guid departmentId = deliveryTerminal.getDepartmentEntityId();
		if (departmentId == null) {
			throw new IikoBizRequestProcessException(String.format("Department is not set for delivery terminal '%s' (%s).", deliveryTerminal.getName(), deliveryTerminal.getId()));
		}

		// The method is static and cannot reach the injected entityManager, so it fetches one from
		// the locator; getStrict is used because the department id was just checked to be set.
		Department department = RestoServiceLocator.get(EntityManager.class).getStrict(Department.class, departmentId);
		String crmId = department.getCrmId();
		if (crmId == null || crmId.isEmpty()) {
			throw new IikoBizRequestProcessException(String.format("CrmId is not set for department '%s' (%s), which delivery terminal '%s' (%s) belongs to.",
					department.getName(),
					departmentId,
					deliveryTerminal.getName(),
					deliveryTerminal.getId()));
		}

		// The protocol version reported in the DTO depends on both the terminal's capabilities and
		// a server property, worked out below.
		DeliveryTerminalProtocol protocol = convertToDeliveryTerminalProtocol(deliveryTerminal);
		return new DeliveryTerminalInfo(deliveryTerminal.getId().toUUID(),
				crmId,
				deliveryTerminal.getName(),
				deliveryTerminal.getCustomName().isEmpty() ? deliveryTerminal.getName() : deliveryTerminal.getCustomName(),
				deliveryTerminal.getTechnicalInformation(),
				deliveryTerminal.getAddress(),
				deliveryTerminal.getRevision(),
				protocol.getVersion());
	}

	@NotNull
	private static DeliveryTerminalProtocol convertToDeliveryTerminalProtocol(@NotNull DeliveryTerminal terminal) {
		if (terminal.isProtocolSupported(DeliveryPluginProtocol.NULLABLE_CUSTOMER) && RestoServiceLocator.get(RestoProperties.class).isEnableToCreateDeliveryWithoutCustomer()) {
			return DeliveryTerminalProtocol.NULLABLE_CUSTOMER;
		}
		return DeliveryTerminalProtocol.BASIC;
	}

	@NotNull
	private static DeliveryHistoryOrderInfo convertToDeliveryHistoryOrderInfo(@NotNull AbstractDeliveryOrder deliveryOrder,
																			  @NotNull String restaurantId,
																			  UUID customerId) {
		List<OrderItem> items = Lists.newArrayList();
		for (DeliveryOrderItem deliveryOrderItem : deliveryOrder.getItems()) {
			items.add(convertToOrderItem(deliveryOrderItem));
		}

		// A missing conception yields an empty name instead of null, while a missing address is
		// passed on as null by convertToAddress.
		String conceptionName = deliveryOrder.getConception() != null ? deliveryOrder.getConception().getName() : "";

		List<DeliveryOpinion.DeliveryOpinionMark> opinionMarks = Lists.newArrayList();
		for (SurveyItemResponse mark : deliveryOrder.getOpinionMarks()) {
			opinionMarks.add(new DeliveryOpinion.DeliveryOpinionMark(mark.getSurveyItemId(), mark.getMark()));
		}

		return new DeliveryHistoryOrderInfo(deliveryOrder.getId().toUUID(),
				customerId,
				restaurantId,
				deliveryOrder.getOrderSum(),
				deliveryOrder.getTotalDiscountOrIncreaseSum(),
				deliveryOrder.getDeliveryNumber(),
				deliveryOrder.getPhoneNumber(),
				deliveryOrder.isSelfService(),
				convertToAddress(deliveryOrder.getAddress()),
				deliveryOrder.getDeliveryDate(),
				conceptionName,
				deliveryOrder.getComment(),
				deliveryOrder.getDeliveryStatus().name(),
				items,
				new DeliveryOpinion(deliveryOrder.getId().toUUID(),
						deliveryOrder.getOpinionComment(),
						opinionMarks));
	}

	@Nullable
	private static Address convertToAddress(@Nullable DeliveryAddress deliveryAddress) {
		if (deliveryAddress == null) {
			return null;
		}
		return Address.convert(deliveryAddress);
	}

	@NotNull
	private static OrderItem convertToOrderItem(@NotNull DeliveryOrderItem deliveryOrderItem) {
		List<OrderItemModifier> modifiers = Lists.newArrayList();
		for (DeliveryOrderItemModifier modifier : deliveryOrderItem.getModifiers()) {
			modifiers.add(convertToOrderItemModifier(modifier));
		}
		return new OrderItem(deliveryOrderItem.getProduct().getId().toUUID(),
				deliveryOrderItem.getProduct().getName(),
				deliveryOrderItem.getAmount(),
				deliveryOrderItem.getProduct().getNum(),
				deliveryOrderItem.getSum(),
				deliveryOrderItem.getGuestId() == null ? null : deliveryOrderItem.getGuestId().toUUID(),
				deliveryOrderItem.getComment(),
				modifiers);
	}

	@NotNull
	private static OrderItemModifier convertToOrderItemModifier(@NotNull DeliveryOrderItemModifier deliveryOrderItemModifier) {
		ProductGroup group = deliveryOrderItemModifier.getModifierGroup();
		UUID groupId = group != null ? group.getId().toUUID() : null;
		String groupName = group != null ? group.getName() : null;
		return new OrderItemModifier(deliveryOrderItemModifier.getProduct().getId().toUUID(),
				deliveryOrderItemModifier.getProduct().getName(),
				deliveryOrderItemModifier.getAmount(),
				deliveryOrderItemModifier.getSum(),
				groupId,
				groupName);
	}

	@Nullable
	private static CoordinatesInfo getOrderLocationInfo(@NotNull AbstractDeliveryOrder deliveryOrder) {
		return (deliveryOrder.getLatitude() != null && deliveryOrder.getLongitude() != null)
				? new CoordinatesInfo(deliveryOrder.getLatitude().doubleValue(), deliveryOrder.getLongitude().doubleValue())
				: null;
	}

	/**
	 * Builds the allow result for a create check from the restriction item the delivery check
	 * selected. The item may be null, in which case its info is null and null is also what the
	 * cost lookup receives. When getDeliveryCost returns a product and price pair, they become the
	 * delivery service product; a null pair means no delivery charge product is reported. The
	 * duration is passed through unchanged.
	 */
	private static OrderCheckCreationResult createAllowByRestrictionItem(@Nullable DeliveryRestrictionItem deliveryRestrictionItem,
                                                                         boolean isSelfService,
                                                                         Date deliveryDate,
                                                                         @Nullable Guid orderTypeId,
                                                                         long deliveryDurationInMinutes) {
		DeliverySettingsService deliverySettingsService = RestoServiceLocator.get(DeliverySettingsService.class);
		DeliveryRestrictionItemInfo deliveryRestrictionItemInfo =
				deliveryRestrictionItem == null ? null : deliverySettingsService.convertToDeliveryRestrictionItemInfo(deliveryRestrictionItem);

		DeliveryServiceProductInfo deliveryServiceProductInfo = null;
		Pair<Product, BigDecimal> deliveryCost = DeliveryRestrictionsService.getDeliveryCost(deliveryRestrictionItem, isSelfService, deliveryDate, orderTypeId);
		if (deliveryCost != null) {
			Product product = deliveryCost.getFirst();
			BigDecimal price = deliveryCost.getSecond();
			deliveryServiceProductInfo = new DeliveryServiceProductInfo(product.getId().toUUID(), price, product.getName());
		}

		return OrderCheckCreationResult.createAllow(deliveryRestrictionItemInfo, deliveryServiceProductInfo, deliveryDurationInMinutes);
	}

	/**
	 * Only 0 and 100 are accepted; any other value, such as 50, makes setDeliveryOpinionInternal
	 * reject the mark with code 123.
	 */
	private static boolean isOpinionMarkValid(int mark) {
		return mark == 0 || mark == 100;
	}

	/**
	 * Возвращает id ресторана, на который возможно сделать заказ.
	 */
	@NotNull
	public String getRestaurantId() {
		// The crmId of the current department is preferred; only when it is null is the formatted
		// license id returned instead.
		String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
		String s = crmId != null ? crmId : LicenseService.getLicenseId().format();
		return s;
	}

	/**
	 * Создаёт доставку на основании данных заказа.
	 * @param orderRequest гуид заказа в БД (и соответствующие данные по заказу)
	 * @return созданный заказ
	 */
	@Nullable
	public OrderInfo createOrder(@NotNull OrderRequest orderRequest, @NotNull String sourceKey) {
        // The whole create path, from validation and conversion through storing and read-back,
        // runs inside one execAndUpdateRevision call.
        return HibernateSession.execAndUpdateRevision(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> createOrderInternal(orderRequest, sourceKey));
    }

	/**
	 * Validation runs before conversion so the converter only ever sees requests the validator
	 * accepted. Storing goes through loadExternalDeliveryOrders, which reports errors in a
	 * CheckerResult rather than throwing, hence the explicit check that follows.
	 */
	private OrderInfo createOrderInternal(@NotNull OrderRequest orderRequest, @NotNull String sourceKey) {
        // Валидация
        requestValidator.validate(orderRequest);
        // Конвертация
        ExternalDeliveryUpdate externalDeliveryUpdate = requestConverter.convert(orderRequest, sourceKey);
        // Обновление/создание
		CheckerResult result = DeliveryOrdersFrontService.loadExternalDeliveryOrders(externalDeliveryUpdate);
		if (result.hasError()) {
			// An error result becomes code 100, carrying both the system message and the user
			// message from the checker.
			throw new IikoBizRequestProcessException(result.getSystemMessage(), "100", result.getUserMessage());
		}

		// The order is read back by the id the caller put in the request, so the response shows
		// what was actually stored, with sums gathered over split orders by convertToOrderInfo.
		Guid orderId = Guid.fromUUID(orderRequest.getOrder().getId());
		DeliveryOrder order = deliveryOrdersDao.getDeliveryOrderById(orderId);
		return convertToOrderInfo(order, getRestaurantId());
	}

	/**
	 * Возвращает информацию по доставке с указанным id.
	 * @param orderId id заказа (iikoBiz)
	 */
	@Nullable
	public OrderInfo getOrderInfo(UUID orderId) {
        // A read-only session is enough here; nothing is saved.
        return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> getOrderInfoInternal(orderId));
    }

	private OrderInfo getOrderInfoInternal(UUID orderId) {
		// An unknown id is reported with code 110, and the localized message is formatted with
		// that id.
		DeliveryOrder order = deliveryOrdersDao.tryGetDeliveryOrderById(Guid.fromUUID(orderId));
		if (order == null) {
			throw new IikoBizRequestProcessException(
					String.format("Order was not found: %s.", orderId),
					"110",
					String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderNotFoundException), orderId));
		}

		return convertToOrderInfo(order, getRestaurantId());
	}

	/**
	 * Возвращает все типы заказа.
	 */
	@NotNull
	public OrderTypesResponse getOrderTypes() {
		// A null from getAll is treated as no order types, so the response always carries a list,
		// possibly empty.
		Collection<OrderType> orderTypes = entityManager.getAll(OrderType.class);
		if (orderTypes == null)
			orderTypes = new ArrayList<>();

		Collection<OrderTypeInfo> convertedOrderTypes = new ArrayList<>();
		for(OrderType orderType : orderTypes)
			convertedOrderTypes.add(convertToOrderTypeInfo(orderType));

		return new OrderTypesResponse(convertedOrderTypes);
	}

	@NotNull
	private OrderInfo convertToOrderInfo(@NotNull DeliveryOrder deliveryOrder, @NotNull String restaurantId) {
		Collection<DeliveryOrder> orders = deliveryOrdersDao.loadSplitOrders(deliveryOrder);

		List<OrderItem> items = Lists.newArrayList();
		BigDecimal ordersSum = BigDecimal.ZERO;
		BigDecimal discountOrIncreaseSum = BigDecimal.ZERO;
		List<DiscountInfo> discounts = Lists.newArrayList();

		for (DeliveryOrder order : orders) {
			for (DeliveryOrderItem deliveryOrderItem : order.getItems()) {
				items.add(convertToOrderItem(deliveryOrderItem));
			}
			// BigDecimal is immutable, so each add result must be assigned back or the running
			// total would stay zero.
			ordersSum = ordersSum.add(order.getOrderSum());
			discountOrIncreaseSum = discountOrIncreaseSum.add(order.getTotalDiscountOrIncreaseSum());
			for (DeliveryDiscount discount : order.getDiscounts()) {
				// Each discount is reported by its card type id, card number and the amount it
				// added or removed.
				discounts.add(new DiscountInfo(discount.getDiscountCardType().getId().toUUID(),
						discount.getCardNumber(), discount.getDiscountOrIncreaseSum()));
			}
		}

		OrderInfo orderInfo = new OrderInfo(deliveryOrder.getId().toUUID());
		orderInfo.setOrderType(convertToOrderTypeInfo(deliveryOrder.getOrderType()));
		orderInfo.setMovedDeliveryId(deliveryOrder.getMovedToDeliveryId() != null ? deliveryOrder.getMovedToDeliveryId().toUUID() : null);

		// customerId is the local customer id; the customer DTO additionally carries the external
		// IikoNetId when the customer has IikoBizInfo with that id set, and null otherwise.
		orderInfo.setCustomerId(deliveryOrder.getCustomer() != null ? deliveryOrder.getCustomer().getId().toUUID() : null);
		UUID externalId = null;
		if (deliveryOrder.getCustomer() != null && deliveryOrder.getCustomer().getIikoBizInfo() != null
				&& deliveryOrder.getCustomer().getIikoBizInfo().getIikoNetId() != null) {
            externalId = deliveryOrder.getCustomer().getIikoBizInfo().getIikoNetId().toUUID();
        }
		orderInfo.setCustomer(deliveryOrder.getCustomer() != null ? CustomerDto.convert(deliveryOrder.getCustomer(), externalId) : null);
		orderInfo.setCustomerName(deliveryOrder.getCustomerName());
		orderInfo.setCustomerPhone(deliveryOrder.getPhoneNumber());
		// The address is set only when present, so orders without one leave whatever OrderInfo
		// holds by default.
		if (deliveryOrder.getAddress() != null) {
			orderInfo.setAddress(Address.convert(deliveryOrder.getAddress()));
		}
		orderInfo.setRestaurantId(restaurantId);
		orderInfo.setSum(ordersSum);
		orderInfo.setDiscount(discountOrIncreaseSum);
		orderInfo.setDiscounts(discounts);
		List<DeliveryOpinion.DeliveryOpinionMark> opinionMarks = Lists.newArrayList();
		for (SurveyItemResponse mark : deliveryOrder.getOpinionMarks()) {
			opinionMarks.add(new DeliveryOpinion.DeliveryOpinionMark(mark.getSurveyItemId(), mark.getMark()));
		}
		orderInfo.setOpinion(new DeliveryOpinion(deliveryOrder.getId().toUUID(),
				deliveryOrder.getOpinionComment(), opinionMarks));
		orderInfo.setNumber(deliveryOrder.getDeliveryNumber());
		// status holds a localized display name derived from the whole order, while statusCode
		// keeps the raw DeliveryStatus value for machine use.
		orderInfo.setStatus(LocalizationUtil.getEnumName(DeliveryOrderDisplayStatus.getDeliveryOrderDisplayStatus(deliveryOrder)));
		orderInfo.setStatusCode(deliveryOrder.getDeliveryStatus());
		// The cancel comment is copied only together with a cancel cause; a comment without a
		// cause is not reported.
		if (deliveryOrder.getDeliveryCancelCause() != null) {
			orderInfo.setDeliveryCancelCause(new DeliveryCancelCauseInfo(deliveryOrder.getDeliveryCancelCause()));
			orderInfo.setDeliveryCancelComment(deliveryOrder.getDeliveryCancelComment());
		}
		// A null courier gives null courier info without touching the location DAO.
		orderInfo.setCourierInfo(convertToOrderCourierInfo(deliveryOrder.getCourier()));
		orderInfo.setOrderLocationInfo(getOrderLocationInfo(deliveryOrder));
		orderInfo.setDeliveryDate(deliveryOrder.getDeliveryDate());
		orderInfo.setActualTime(deliveryOrder.getActualTime());
		orderInfo.setBillTime(deliveryOrder.getBillTime());
		orderInfo.setCancelTime(deliveryOrder.getCancelTime());
		orderInfo.setCloseTime(deliveryOrder.getCloseTime());
		orderInfo.setConfirmTime(deliveryOrder.getConfirmTime());
		orderInfo.setCreatedTime(deliveryOrder.getCreatedTime());
		orderInfo.setPrintTime(deliveryOrder.getPrintTime());
		orderInfo.setSendTime(deliveryOrder.getSendTime());
		orderInfo.setCookingFinishTime(deliveryOrder.getCookingFinishTime());
		orderInfo.setComment(deliveryOrder.getComment());

		// The problem DTO is set only when the order reports an actual problem.
		if (deliveryOrder.getProblem().hasProblem()) {
			orderInfo.setProblem(new DeliveryProblemInfo(deliveryOrder.getProblem()));
		}

		if (deliveryOrder.getDeliveryOperator() != null) {
			orderInfo.setOperator(OrganizationUserService.convertUser(deliveryOrder.getDeliveryOperator()));
		}
		if (deliveryOrder.getConception() != null) {
			orderInfo.setConception(new ConceptionInfo(deliveryOrder.getConception()));
		}
		if (deliveryOrder.getMarketingSource() != null) {
			orderInfo.setMarketingSource(new MarketingSourceInfo(deliveryOrder.getMarketingSource()));
		}

		orderInfo.setDurationInMinutes(deliveryOrder.getDeliveryDurationInMinutes());
		orderInfo.setPersonsCount(deliveryOrder.getPersonsCount());
		orderInfo.setSplitBetweenPersons(deliveryOrder.isSplitBetweenPersons());

		orderInfo.setItems(items);

		List<OrderGuest> guests = Lists.newArrayList();
		for (DeliveryOrderGuest deliveryOrderGuest : deliveryOrder.getGuests()) {
			guests.add(new OrderGuest(deliveryOrderGuest));
		}
		orderInfo.setGuests(guests);

		List<DeliveryPaymentItem> payments = Lists.newArrayList();
		// The entity type is written in full because the simple name DeliveryPaymentItem refers to
		// the imported response DTO that wraps it.
		for (resto.delivery.paymentitem.DeliveryPaymentItem deliveryPaymentItem : deliveryOrder.getPaymentItems()) {
			payments.add(new DeliveryPaymentItem(deliveryPaymentItem));
		}
		orderInfo.setPayments(payments);

		// Converting the terminal can throw when its department or crmId is missing, and that
		// exception propagates out of this whole conversion.
		if (deliveryOrder.getDeliveryTerminal() != null) {
			orderInfo.setDeliveryTerminal(convertToDeliveryTerminalInfo(deliveryOrder.getDeliveryTerminal()));
		}

		orderInfo.setIikoCard5Coupon(deliveryOrder.getIikoCard5Coupon());
		// The referrer id is converted through the static Guid.toUUID only when it is set.
		if (deliveryOrder.getReferrerId() != null) {
			orderInfo.setReferrerId(Guid.toUUID(deliveryOrder.getReferrerId()));
		}

		orderInfo.setCustomData(deliveryOrder.getCustomApiData());
		return orderInfo;
	}

	/**
	 * Возвращает историю доставок для заданного клиента.
	 * @param customerId id клиента
	 * @param maxResults максимальное число заказов, которые вернутся в ответе
	 */
	@NotNull
	public DeliveryHistoryResponse getDeliveryHistory(@NotNull UUID customerId, @Nullable Integer maxResults) {
		// The license check happens before any database access; without the CALL_CENTER module the
		// request fails with code 100.
		if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue())) {
			throw new IikoBizRequestProcessException("IikoCallCenter module is not present",
					"100",
					LocalizationUtil.getMessage(RestoServerErrors.IikoCallCenterModuleNotPresented, BrandInfo.CALL_CENTER_APP_WIN));
		}
		// The customer lookup runs in its own session and may yield several customers when the id
		// is an external one; an empty or null result fails with code 100.
		Collection<Customer> customers = getCustomersById(customerId);
		if (CollectionUtils.isEmpty(customers)) {
			throw new IikoBizRequestProcessException(
					String.format("Customer was not found: %s.", customerId),
					"100",
					LocalizationUtil.getMessage(RestoServerErrors.CustomerWasNotFound));
		}
		// Orders of all matched customers are loaded in one query with maxResults, and every entry
		// is labelled with the requested customerId rather than its own customer's id, unlike
		// getCustomersDeliveryHistoryResponse.
		DeliveryHistoryResponse response = HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			DeliveryHistoryResponse result = new DeliveryHistoryResponse();
			List<DeliveryOrder> deliveryOrders = deliveryOrdersDao.getCustomersDeliveryOrders(customers, maxResults);
			for (AbstractDeliveryOrder historyOrder : deliveryOrders) {
				result.getHistoryOrders().add(convertToDeliveryHistoryOrderInfo(historyOrder, getRestaurantId(), customerId));
			}
			return result;
		});

		return response;
	}

	/**
	 * Возвращает историю доставок для всех клиентов с заданным номером телефона.
	 * @param normalizedPhoneNumber нормализованный номер телефона клиента
	 * @param maxResults максимальное число заказов, которые вернутся в ответе
	 */
	@NotNull
	public CustomersDeliveryHistoryResponse getDeliveryHistoryByPhone(
			@NotNull String normalizedPhoneNumber,
			@Nullable Integer maxResults) {
		if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue())) {
			throw new IikoBizRequestProcessException("IikoCallCenter module is not present.",
					"100",
					LocalizationUtil.getMessage(RestoServerErrors.IikoCallCenterModuleNotPresented, BrandInfo.CALL_CENTER_APP_WIN));
		}
		// maxResults is passed both to this customer lookup and later to the order query, so it
		// bounds both steps.
		Collection<Customer> customers = HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
			return customerDao.getCustomersByPhone(normalizedPhoneNumber, false, maxResults);
		});

		// An empty or null customer list fails with code 100, naming the phone number in both
		// messages.
		if (CollectionUtils.isEmpty(customers)) {
			throw new IikoBizRequestProcessException(
					String.format("Customers with phone number '%s' were not found.", normalizedPhoneNumber),
					"100",
					String.format(LocalizationUtil.getMessage(RestoServerErrors.ClientsNotFoundByPhoneNumber), normalizedPhoneNumber));
		}

		return getCustomersDeliveryHistoryResponse(customers, maxResults);
	}

	/**
	 * Возвращает историю доставок для заданного клиента.
	 * @param customerId id клиента (для клиента внутри iiko - externalId (resto.iikobiz.customer.IikoBizInfo#iikoNetId),
	 *                      для iikoCard5 - id (resto.front.customer.Customer#id))
	 * @param maxResults максимальное число заказов, которые вернутся в ответе
	 */
	@NotNull
	public CustomersDeliveryHistoryResponse getDeliveryHistoryByCustomerId(@NotNull UUID customerId, @Nullable Integer maxResults) {
		if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue())) {
			throw new IikoBizRequestProcessException("IikoCallCenter module is not present.",
					"100",
					LocalizationUtil.getMessage(RestoServerErrors.IikoCallCenterModuleNotPresented, BrandInfo.CALL_CENTER_APP_WIN));
		}
		// The same id rules as getDeliveryHistory apply here, but the result is grouped per
		// customer by getCustomersDeliveryHistoryResponse.
		Collection<Customer> customers = getCustomersById(customerId);
		if (CollectionUtils.isEmpty(customers)) {
			throw new IikoBizRequestProcessException(
					String.format("Customer was not found: %s.", customerId),
					"100",
					LocalizationUtil.getMessage(RestoServerErrors.CustomerWasNotFound));
		}
		return getCustomersDeliveryHistoryResponse(customers, maxResults);
	}

	@Nullable
	private Collection<Customer> getCustomersById(@NotNull UUID customerId) {
		return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
			Customer rmsCustomer = customerDao.getCustomerByIdNullable(Guid.fromUUID(customerId));
			Collection<Customer> result = rmsCustomer == null
					? customerDao.getAllCustomersByIikoNetId(Guid.fromUUID(customerId)) // id из iiko
					: Lists.newArrayList(rmsCustomer); // id из iikoCard5
			return result;
		});
	}

	@NotNull
	private CustomersDeliveryHistoryResponse getCustomersDeliveryHistoryResponse(Collection<Customer> customers, @Nullable Integer maxResults) {
		// This session call passes no timeout, unlike the other reads here.
		CustomersDeliveryHistoryResponse response = HibernateSession.exec(() -> {
			List<DeliveryOrder> deliveryOrders = deliveryOrdersDao.getCustomersDeliveryOrders(customers, maxResults);
			CustomersDeliveryHistoryResponse historyResponse = new CustomersDeliveryHistoryResponse();
			for (Customer customer : customers) {
				CustomerDeliveryHistory customerDeliveryHistory = new CustomerDeliveryHistory(CustomerDto.convert(customer));
				List<DeliveryOrder> customerDeliveryOrders = deliveryOrders.stream()
						.filter(d -> d.getCustomer() != null && Objects.equals(d.getCustomer().getId(), customer.getId()))
						.collect(Collectors.toList());
				for (DeliveryOrder order : customerDeliveryOrders) {
					customerDeliveryHistory.getDeliveryHistory().add(convertToDeliveryHistoryOrderInfo(order, getRestaurantId(), customer.getId().toUUID()));
				}
				historyResponse.getCustomersDeliveryHistory().add(customerDeliveryHistory);
			}
			return historyResponse;
		});

		return response;
	}

	@Nullable
	private OrderCourierInfo convertToOrderCourierInfo(@Nullable User courier) {
		if (courier == null) {
			return null;
		}
		DeliveryCourierLocation courierLocation = deliveryCourierLocationDao.getLastKnownLocation(courier);
		LocationInfo courierLocationInfo = courierLocation != null ? new LocationInfo(courierLocation) : null;
		return new OrderCourierInfo(courier.getId().toUUID(), courierLocationInfo);
	}

	/**
	 * Возвращает все доставки, поданные на выбранный терминал доставок с заданной даты + статусы.
	 * @param deliveryTerminalId id терминала доставок
	 * @param dateFrom дата, с которой нужно выбрать доставки
	 * @param dateTo дата, по которую нужно выбрать доставки
	 * @param deliveryStatusStringList список, содержащий значения для DeliveryStatus
	 */
	public DeliveryOrdersResponse getDeliveryOrders(@Nullable UUID deliveryTerminalId, @NotNull Date dateFrom,
													@NotNull Date dateTo, @Nullable List<String> deliveryStatusStringList) {
		// Statuses are parsed before any session is opened, so bad input fails without touching
		// the database.
		List<DeliveryStatus> deliveryStatuses = new ArrayList<>();

		// A null or empty list leaves the status list empty, and that empty list is what the DAO
		// receives.
		if (deliveryStatusStringList != null && !deliveryStatusStringList.isEmpty()) {
			List<String> wrongStatuses = new ArrayList<>();
			for (String deliveryStatus : deliveryStatusStringList) {
				try {
					// Null or empty entries are skipped silently rather than reported as wrong.
					if (!Strings.isNullOrEmpty(deliveryStatus)) {
						// Parsing is case-insensitive by upper-casing with Locale.ROOT, so
						// "on_way" maps to ON_WAY whatever the server's default locale is.
						deliveryStatuses.add(DeliveryStatus.valueOf(deliveryStatus.toUpperCase(Locale.ROOT)));
					}
				} catch (IllegalArgumentException ignored) {
					wrongStatuses.add(deliveryStatus);
				}
			}
			// All bad values are collected before throwing so one message lists them all; for
			// example ["new", "foo", "bar"] gives "Illegal delivery status 'foo', 'bar'." with
			// code 101.
			if (!wrongStatuses.isEmpty()) {
				throw new IikoBizRequestProcessException(
						String.format("Illegal delivery status '%s'.", String.join("', '", wrongStatuses)),
						"101",
						LocalizationUtil.getMessage(RestoServerErrors.IllegalDeliveryStatus)
				);
			}
		}

		//noinspection UnnecessaryLocalVariable
		List<DeliveryStatus> finalDeliveryStatuses = deliveryStatuses;
		return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			// Without a terminal id a null terminal is passed on to the DAO; with one, the
			// terminal is resolved through the request converter.
			DeliveryTerminal deliveryTerminal = deliveryTerminalId != null ? requestConverter.getDeliveryTerminalById(deliveryTerminalId) : null;
			DeliveryOrdersResponse result = new DeliveryOrdersResponse();
			// The restaurant id is computed once and reused for every order in the response.
			String restaurantId = getRestaurantId();

			Collection<DeliveryOrder> deliveryOrders = deliveryOrdersDao.getDeliveriesByDateStatus(deliveryTerminal, dateFrom, dateTo, finalDeliveryStatuses);
			for (DeliveryOrder deliveryOrder : deliveryOrders) {
				result.getDeliveryOrders().add(convertToOrderInfo(deliveryOrder, restaurantId));
			}
			return result;
		});
	}

	/**
	 * Возвращает все доставки, на которые назначен курьер с заданным id.
	 * @param courierId id курьера
	 */
	public DeliveryOrdersResponse getDeliveryOrdersByCourier(@NotNull String courierId) {
		return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			// The courier id arrives as a string and is parsed with Guid.parseUUID; an unknown
			// courier fails with code 140.
			User courier = entityManager.get(User.class, Guid.parseUUID(courierId));
			if (courier == null) {
				throw new IikoBizRequestProcessException(
						String.format("Courier was not found: %s.", courierId),
						"140",
						LocalizationUtil.getMessage(RestoServerErrors.CourierWithIdDoesNotExist));
			}
			DeliveryOrdersResponse result = new DeliveryOrdersResponse();
			// The three flags are passed to the DAO as they stand, and each returned order is
			// fully converted, split parts included.
			List<DeliveryOrder> deliveriesByCourier = deliveryOrdersDao.getDeliveriesByCourier(courier, false, true, true);
			for (DeliveryOrder deliveryOrder : deliveriesByCourier) {
				result.getDeliveryOrders().add(convertToOrderInfo(deliveryOrder, getRestaurantId()));
			}
			return result;
		});
	}

	/**
	 * Ассоциировать заказ с курьером
	 */
	public boolean assignCourier(@NotNull AssignCourierRequest request) {
		// Every check runs inside the same revision-updating session, and each one throws before
		// the courier is set, so a rejected request leaves the order unchanged.
		HibernateSession.execAndUpdateRevision(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			UUID courierId = request.getCourierId();

			//Курьер должен существовать
			User courier = entityManager.get(User.class, Guid.parseUUID(courierId));
			// A user who does not exist and a user who cannot be a delivery courier are reported
			// alike with code 140.
			if (courier == null || !OrganizationUserService.canUserBeDeliveryCourier(courier)) {
				throw new IikoBizRequestProcessException(
						String.format("Courier was not found: %s.", courierId),
						"140",
						LocalizationUtil.getMessage(RestoServerErrors.CourierWithIdDoesNotExist));
			}

			UUID orderId = request.getOrderId();

			//Заказ должен существовать
			DeliveryOrder order = deliveryOrdersDao.tryGetDeliveryOrderById(Guid.fromUUID(orderId));
			if (order == null) {
				throw new IikoBizRequestProcessException(
						String.format("Order was not found: %s.", orderId),
						"110",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderNotFoundException), orderId));
			}

			//Заказ не должен быть в финальном статусе
			DeliveryStatus deliveryStatus = order.getDeliveryStatus();
			// Only UNCONFIRMED, NEW, WAITING and ON_WAY allow assignment; any other status fails
			// with code 143.
			boolean beforeDelivered = deliveryStatus == DeliveryStatus.UNCONFIRMED ||
					deliveryStatus == DeliveryStatus.NEW ||
					deliveryStatus == DeliveryStatus.WAITING ||
					deliveryStatus == DeliveryStatus.ON_WAY;
			if (!beforeDelivered) {
				throw new IikoBizRequestProcessException(
						String.format("Order %s is already delivered or cancelled.", orderId),
						"143",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotAssignCourierToOrder), orderId));
			}

			//У заказа не должно быть черновиков (конфликтов)
			if (!deliveryOrdersDraftDao.getAllDeliveryOrdersDrafts(order).isEmpty()) {
				throw new IikoBizRequestProcessException(
						String.format("Order %s has conflict.", orderId),
						"143",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotAssignCourierToOrder), orderId));
			}

			//Тип заказа должен быть "Курьером"
			if (order.getOrderType().getOrderServiceType() != OrderServiceType.DELIVERY_BY_COURIER) {
				throw new IikoBizRequestProcessException(
						String.format("Order %s is not courier order.", orderId),
						"143",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotAssignCourierToOrder), orderId));
			}

			//Заказ должен быть привязан к терминалу доставки
			DeliveryTerminal deliveryTerminal = order.getDeliveryTerminal();
			if (deliveryTerminal == null) {
				throw new IikoBizRequestProcessException(
						String.format("Order %s doesn't have delivery terminal.", orderId),
						"143",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotAssignCourierToOrder), orderId));
			}

			//У курьера должна быть открыта персональная сессия на терминале доставки заказа
			if (!DeliveryTerminalWorkloadService.isPersonalSessionOpened(courier, deliveryTerminal)) {
				throw new IikoBizRequestProcessException(
						String.format("Courier %s doesn't have opened personal session on delivery terminal %s.", courierId, deliveryTerminal.getId()),
						"143",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotAssignCourierToOrder), orderId));
			}

			// The courier is marked as chosen manually, and the last modifying node is cleared
			// before saving, as the other write paths in this class also do.
			order.setCourier(courier);
			order.setCourierSelectedManually(true);
			order.setLastModifyDeliveryNode(null);

			deliveryOrdersDao.saveOrUpdateDeliveryOrder(order);
		});
		return true;
	}

	/**
	 * Проверяет, возможно ли создать указанный заказ.
	 * @param orderRequest Входная информация о заказе
	 */
	@NotNull
	public OrderCheckCreationResult checkCreateOrder(@NotNull OrderRequest orderRequest, @NotNull String sourceKey) {
		// A read-write session is used, with the terminal transaction timeout.
		return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> checkCreateOrderInternal(orderRequest, sourceKey));
	}

	@NotNull
	private OrderCheckCreationResult checkCreateOrderInternal(@NotNull OrderRequest orderRequest, @NotNull String sourceKey) {
        // Валидация
        requestValidator.validate(orderRequest);
        // Конвертация
        ExternalDeliveryUpdate externalDeliveryUpdate = requestConverter.convert(orderRequest, sourceKey);
		DeliveryOrderDto deliveryOrder = externalDeliveryUpdate.getDeliveryOrder();

		DeliveryRestrictionsService restrictionsService = RestoServiceLocator.get(DeliveryRestrictionsService.class);
		// An explicit terminal or a self-service order is checked directly; a self-service order
		// without a terminal id is checked with a null terminal.
		if (externalDeliveryUpdate.getDeliveryTerminalId() != null || deliveryOrder.isSelfService()) {
			DeliveryTerminal deliveryTerminal = null;
			if (externalDeliveryUpdate.getDeliveryTerminalId() != null) {
				deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(externalDeliveryUpdate.getDeliveryTerminalId());
			}
			CheckExternalDeliveryResult checkExternalDeliveryResult = restrictionsService.checkExternalDelivery(
					deliveryOrder, deliveryTerminal,
					externalDeliveryUpdate.getDiscountOrIncreaseSum()
			);
			// A problem result keeps the reject cause and the duration computed so far, so the
			// caller still learns the expected delivery time.
			if (checkExternalDeliveryResult.hasProblem()) {
				OrderCheckCreationResult result = OrderCheckCreationResult.createProblem(
						checkExternalDeliveryResult.getProblem(), checkExternalDeliveryResult.getRejectCause(), checkExternalDeliveryResult.getDeliveryDurationInMinutes()
				);
				return result;
			}
			DeliveryRestrictionItem deliveryRestrictionItem = checkExternalDeliveryResult.getDeliveryRestrictionItem();
			OrderCheckCreationResult result = createAllowByRestrictionItem(
					deliveryRestrictionItem, deliveryOrder.isSelfService(), deliveryOrder.getDeliveryDate(),
					deliveryOrder.getOrderType() != null ? deliveryOrder.getOrderType().getId() : null,
					checkExternalDeliveryResult.getDeliveryDurationInMinutes()
			);
			return result;
		}

		// включена автоматическая привязка к терминалу
		AutoAssignDeliveryTerminalSettings settings = entityManager.getSingleton(AutoAssignDeliveryTerminalSettings.class);
		if (settings.isAutoAssignExternalDeliveries()) {
			AutoAssignResult autoAssignResult = restrictionsService.autoAssignDelivery(
					deliveryOrder, externalDeliveryUpdate.getDiscountOrIncreaseSum()
			);

			// Here a problem is detected by a non-null getProblem rather than by hasProblem, but
			// it is handled the same way as in the other branches.
			if (autoAssignResult.getProblem() != null) {
				OrderCheckCreationResult result = OrderCheckCreationResult.createProblem(
						autoAssignResult.getProblem(), autoAssignResult.getRejectCause(), autoAssignResult.getDeliveryDurationInMinutes()
				);
				return result;
			}
			DeliveryRestrictionItem deliveryRestrictionItem = autoAssignResult.getDeliveryRestrictionItem();
			OrderCheckCreationResult result = createAllowByRestrictionItem(
					deliveryRestrictionItem, deliveryOrder.isSelfService(), deliveryOrder.getDeliveryDate(),
					deliveryOrder.getOrderType() != null ? deliveryOrder.getOrderType().getId() : null,
					autoAssignResult.getDeliveryDurationInMinutes()
			);
			return result;
		}

		// не автоматическая привязка к терминалу
		CheckExternalDeliveryResult checkExternalDeliveryResult = restrictionsService.checkExternalDelivery(
				deliveryOrder, null,
				externalDeliveryUpdate.getDiscountOrIncreaseSum()
		);
		if (checkExternalDeliveryResult.hasProblem()) {
			OrderCheckCreationResult result = OrderCheckCreationResult.createProblem(
					checkExternalDeliveryResult.getProblem(), checkExternalDeliveryResult.getRejectCause(), checkExternalDeliveryResult.getDeliveryDurationInMinutes()
			);
			return result;
		}
		DeliveryRestrictionItem deliveryRestrictionItem = checkExternalDeliveryResult.getDeliveryRestrictionItem();
		OrderCheckCreationResult result = createAllowByRestrictionItem(
				deliveryRestrictionItem, deliveryOrder.isSelfService(), deliveryOrder.getDeliveryDate(),
				deliveryOrder.getOrderType() != null ? deliveryOrder.getOrderType().getId() : null,
				checkExternalDeliveryResult.getDeliveryDurationInMinutes()
		);
		return result;
	}

	@UsesDB(write = false, requiresSync = false)
	@NotNull
	public AddressCheckResult checkAddress(@NotNull Address address, @NotNull String sourceKey) {
		// Only a read session is opened; the address check itself never saves.
		return HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> checkAddressInternal(address));
	}

	@NotNull
	private AddressCheckResult checkAddressInternal(@NotNull Address address) {
		String city = Strings.nullToEmpty(address.getCity()).trim();
		String streetName = Strings.nullToEmpty(address.getStreet()).trim();
		String index = Strings.nullToEmpty(address.getIndex()).trim();
		String home = Strings.nullToEmpty(address.getHome()).trim();
		if (!city.isEmpty() && !streetName.isEmpty() && !home.isEmpty()) {
			// The street id is optional; the search also receives the street classifier id and the
			// city and street text.
			Guid streetId = address.getStreetId() == null ? null : Guid.fromUUID(address.getStreetId());
			Street street = streetSearcher.searchStreet(
					address.getStreetClassifierId(), streetId,
					address.getCity(), address.getStreet());
			// An unknown street throws instead of returning false, so callers can tell a bad
			// street apart from an address outside delivery zones.
			if (street == null) {
				throw new IikoBizRequestProcessException(LocalizationUtil.getMessage(RestoServerErrors.NoSuchStreetInDB));
			}
			DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
			Collection<String> geocodeResponse;
			// In manual mode, every zone that has an address rule including this street id, index
			// and house is collected by name.
			if (restrictions.getZonesMode() == DeliveryRestrictionsMode.MANUALLY_DEFINED) {
				geocodeResponse = new ArrayList<>();
				// поиск зоны, в которую входит адрес
				for (DeliveryZone zone : restrictions.getDeliveryZones()) {
					if (zone.getAddresses().stream().anyMatch(a -> a.includes(street.getId(), index, home))) {
						geocodeResponse.add(zone.getName());
					}
				}
			} else {
				// геокодирование
				String addressForGeocodingString = DeliveryOrderGeocodeService.getAddressForGeocoding(city, streetName, home, address.getHousing(), index);
				geocodeResponse = DeliveryOrderGeocodeService.findDeliveryZones(
						addressForGeocodingString, null, null, null).getZones();
			}
			// поиск терминалов в найденных зонах
			if (!geocodeResponse.isEmpty()) {
				// Finding zones is not enough on its own; restriction items must also exist for
				// them before the address counts as deliverable.
				List<DeliveryRestrictionItem> availableTerminalsInZones = restrictions.findItemsByZones(geocodeResponse);
				if (!availableTerminalsInZones.isEmpty()) {
					return new AddressCheckResult(true);
				}
			}
			return new AddressCheckResult(false);
		} else {
			throw new IikoBizRequestProcessException(LocalizationUtil.getMessage(RestoServerErrors.SomeRequiredAddressFieldsAreMissing));
		}
	}

	/**
	 * Устанавливает оценку и комментарий клиента для закрытой доставки.
	 * @param externalDeliveryOpinion оценка и комментарий клиента для доставки
	 * @param sourceKey код терминала доставок, со стороны которого произошли изменения в заказе
	 */
	public DeliveryOpinionResponse setDeliveryOpinion(@NotNull DeliveryOpinion externalDeliveryOpinion,
													  @NotNull String sourceKey) {
		// The work is split into three steps: the order is loaded in one session, changed inside
		// callTransacted, and the opinion event is fired in a further session. The event fires
		// only after the change succeeds, because any exception from the second step ends the
		// method first.
		DeliveryOrder order = HibernateSession.exec(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			Guid orderId = Guid.fromUUID(externalDeliveryOpinion.getDeliveryId());
			DeliveryOrder foundOrder = deliveryOrdersDao.tryGetDeliveryOrderById(orderId);
			if (foundOrder == null) {
				throw new IikoBizRequestProcessException(
						String.format("Order was not found: %s.", orderId),
						"110",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderNotFoundException), orderId));
			}
			return foundOrder;
		});

		DeliveryOpinionResponse result = entityManager.callTransacted(() -> setDeliveryOpinionInternal(externalDeliveryOpinion, order));

		HibernateSession.exec(() -> DeliveryOrderEventsService.fireCustomerOpinionChanged(order, sourceKey));
		return result;
	}

	private DeliveryOpinionResponse setDeliveryOpinionInternal(@NotNull DeliveryOpinion externalDeliveryOpinion, @NotNull DeliveryOrder order) {
		// Checks run in a fixed order: status, comment length, then each mark; the first failure
		// throws and nothing is changed.
		DeliveryStatus deliveryStatus = order.getDeliveryStatus();
		// Any status other than CLOSED fails with code 124, whose message names the current
		// status.
		if (deliveryStatus != DeliveryStatus.CLOSED) { //Оценку можно ставить только для доставки в статусе Закрыт
			throw new IikoBizRequestProcessException(
					String.format("Delivery opinion can be set only for closed deliveries, current status: %s.", deliveryStatus),
					"124",
					String.format(LocalizationUtil.getMessage(RestoServerErrors.WrongDeliveryStatusForOpinion), deliveryStatus));
		}
		// The comment may be at most 1000 characters; for example, a 1001-character comment fails
		// with code 125.
		if (!Strings.isNullOrEmpty(externalDeliveryOpinion.getComment())
				&& externalDeliveryOpinion.getComment().length() > 1000) {
			throw new IikoBizRequestProcessException(
					String.format("Customer opinion is too long (%d symbols). Maximum length is %d symbols.",
							externalDeliveryOpinion.getComment().length(), 1000),
					"125",
					String.format(LocalizationUtil.getMessage(RestoServerErrors.OpinionCommentTooLong),
							externalDeliveryOpinion.getComment().length(), 1000));
		}
		// Every mark is validated and turned into a new response before the order is touched, so a
		// bad mark anywhere in the list leaves the stored marks unchanged.
		List<DeliveryOpinion.DeliveryOpinionMark> requestMarks = externalDeliveryOpinion.getMarks();
		List<SurveyItemResponse> newMarks = Lists.newArrayList();
		for (DeliveryOpinion.DeliveryOpinionMark opinionMark : requestMarks) {
			UUID surveyItemId = opinionMark.getSurveyItemId();
			SurveyItem surveyItem = entityManager.get(SurveyItem.class, Guid.fromUUID(surveyItemId));
			if (surveyItem == null) {
				throw new IikoBizRequestProcessException(
						String.format("Survey item was not found: %s.", surveyItemId),
						"126",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.SurveyItemNotFoundById), surveyItemId));
			}
			int mark = opinionMark.getMark();
			if (!isOpinionMarkValid(mark)) {
				throw new IikoBizRequestProcessException(
						String.format("Invalid delivery opinion mark %d.", mark),
						"123",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.InvalidDeliveryOpinionMark), mark));
			}
			// Each accepted mark becomes a new SurveyItemResponse with a fresh id, tied to the
			// order and its survey item.
			SurveyItemResponse itemResponse = new SurveyItemResponse(Guid.next(), order.getId(), surveyItem, mark);
			newMarks.add(itemResponse);
		}
		// An empty mark list keeps the existing marks and averages; a non-empty one replaces all
		// of them.
		if (!requestMarks.isEmpty()) {
			order.getOpinionMarks().clear();
			order.getOpinionMarks().addAll(newMarks);
			// Averages are taken per survey type, and a type with no marks gets null from the map.
			// For example, courier marks 100 and 0 plus one food mark of 100 give a courier
			// average of 50.0, a food average of 100.0, a null operator average and an overall
			// average of about 66.67.
			Map<SurveyType, Double> avgMarksBySurveyType =
					newMarks.stream().collect(Collectors.groupingBy(
							SurveyItemResponse::getSurveyItemType,
							Collectors.averagingDouble(SurveyItemResponse::getMark)));
			order.setAvgCourierMark(avgMarksBySurveyType.get(SurveyType.COURIER));
			order.setAvgOperatorMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_OPERATOR));
			order.setAvgFoodMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_FOOD));
			Double avgMark = newMarks.stream().collect(Collectors.averagingDouble(SurveyItemResponse::getMark));
			order.setAvgMark(avgMark);
		}
		// An empty or null comment keeps the existing comment instead of clearing it.
		if (!Strings.isNullOrEmpty(externalDeliveryOpinion.getComment())) {
			order.setOpinionComment(externalDeliveryOpinion.getComment());

		}
		// The customer's latest survey date is set to now and merged on its own, before the order
		// is merged.
		if (order.getCustomer() != null) {
			order.getCustomer().setDateLatestSurvey(new Date());
			order.getCustomer().merge();
		}
		order.setLastModifyDeliveryNode(null);

		order.merge();

		return new DeliveryOpinionResponse();
	}

	/**
	 * Установка информации для заказа.
	 * @param parameters информация для установки
	 * @param sourceKey код терминала доставок, со стороны которого произошли изменения в заказе
	 */
	public boolean setOrderDelivered(@NotNull SetOrderDeliveredRequest parameters, @NotNull String sourceKey) {
		// A one-element array lets the lambda pass the loaded order out to the catch block,
		// because a lambda cannot assign a local variable.
		DeliveryOrder[] finalOrder = new DeliveryOrder[1];
		try {
			HibernateSession.execAndUpdateRevision(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
				finalOrder[0] = deliveryOrdersDao.tryGetDeliveryOrderById(Guid.fromUUID(parameters.getOrderId()));

				DeliveryOrder order = finalOrder[0];

				//Заказа не существует в рмс
				if (order == null) {
					throw new IikoBizRequestProcessException(
							String.format("Order was not found: %s.", parameters.getOrderId()),
							"110",
							String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderNotFoundException), parameters.getOrderId()));
				}

				//Курьер пытается завершить не принадлежащий ему заказ
				if (order.getCourier() == null || !Objects.equals(order.getCourier().getId(), Guid.fromUUID(parameters.getCourierId()))) {
					throw new IikoBizRequestProcessException(
							String.format("Order %s does not belong to courier %s.", parameters.getOrderId(), parameters.getCourierId()),
							"141",
							LocalizationUtil.getMessage(RestoServerErrors.CourierDoesNotOwnOrder));
				}

				//Курьер пытается завершить заказ, находящийся не в подходящем статусе
				if (parameters.isDelivered()) {
					if (parameters.getActualDeliveryTime() == null) {
						throw new IikoBizRequestProcessException("Actual delivery time should be specified for delivered order.",
								"144",
								LocalizationUtil.getMessage(RestoServerErrors.ActualDeliveryTimeDoesNotSpecifiedForDeliveredOrder));
					}
					if (order.getDeliveryStatus() != DeliveryStatus.ON_WAY && order.getDeliveryStatus() != DeliveryStatus.DELIVERED) {
						throw new IikoBizRequestProcessException(
								String.format("Only orders in statuses %s can be delivered. Current status is %s", Arrays.asList(DeliveryStatus.ON_WAY, DeliveryStatus.DELIVERED), order.getDeliveryStatus()),
								"142",
								LocalizationUtil.getMessage(RestoServerErrors.DeliveryOrderIsInWrongStatus, LocalizationUtil.getEnumName(order.getDeliveryStatus())));
					}
				}

				//Курьер пытается вернуть недоставленный заказ
				if (!parameters.isDelivered()) {
					if (order.getDeliveryStatus() != DeliveryStatus.DELIVERED) {
						throw new IikoBizRequestProcessException(
								String.format("Only orders in status %s can be undelivered. Current status is %s", DeliveryStatus.DELIVERED, order.getDeliveryStatus()),
								"142",
								LocalizationUtil.getMessage(RestoServerErrors.DeliveryOrderIsInWrongStatus, LocalizationUtil.getEnumName(order.getDeliveryStatus())));
					}
					if (parameters.getActualDeliveryTime() != null) {
						throw new IikoBizRequestProcessException("Actual delivery time should not be specified for undelivered order.",
								"145",
								LocalizationUtil.getMessage(RestoServerErrors.ActualDeliveryTimeSpecifiedForNotDeliveredOrder));
					}
				}

				// For an undelivered request the time is null, so this clears the actual time as
				// the order goes back to ON_WAY.
				order.setActualTime(parameters.getActualDeliveryTime());
				if (parameters.isDelivered()) {
					order.setDeliveryStatus(DeliveryStatus.DELIVERED);
				} else {
					order.setDeliveryStatus(DeliveryStatus.ON_WAY);
				}
				order.setLastModifyDeliveryNode(null);

				deliveryOrdersDao.saveOrUpdateDeliveryOrder(order);
			});
		} catch (IikoBizRequestProcessException requestProcessException) {
			// Only a wrong-status failure on a delivered request fires the failure event, in a new
			// session since the first one was abandoned. finalOrder[0] is set by then, because a
			// missing order throws code 110 earlier. The original exception is always rethrown.
			if (Objects.equals(requestProcessException.getCode(), "142") && parameters.isDelivered()) {
				HibernateSession.execAndUpdateRevision(
						() -> DeliveryOrderEventsService.fireDeliverySetActualTimeFailed(finalOrder[0], sourceKey, parameters.getActualDeliveryTime()));
			}

			throw requestProcessException;
		}

		return true;
	}

	/**
	 * Добавить комментарий курьера (проблему).
	 * Добавляемый текст присоединится к уже добавленным.
	 * Если к уже существующей проблеме добавляется текст, итоговый текст усекается до 1000 символов.
	 * @param request параметры
	 */
	@UsesDB(write = true, requiresSync = true)
	public boolean addOrderProblem(AddOrderProblemRequest request) {
		// New text is appended to an existing problem with a single space, and only that combined
		// text is truncated to 1000 characters, while a first text is stored as given. For
		// example, "Late" plus "Door locked" becomes "Late Door locked". The new problem is always
		// stored with its flag set to true.
		HibernateSession.execAndUpdateRevision(TerminalSessionImpl.getTransactionTimeoutMsSafe(), () -> {
			DeliveryOrder order = deliveryOrdersDao.tryGetDeliveryOrderById(request.getOrderId());
			if (order == null) {
				throw new IikoBizRequestProcessException(
						String.format("Order was not found: %s.", request.getOrderId()),
						"110",
						String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderNotFoundException), request.getOrderId()));
			}
			DeliveryProblem problem = order.getProblem();
			String problemText = problem.getProblem() != null
					? Util.truncateString(String.format("%s %s", problem.getProblem(), request.getProblemText()), 1000)
					: request.getProblemText();
			order.setProblem(new DeliveryProblem(problemText, true));
			order.setLastModifyDeliveryNode(null);
			deliveryOrdersDao.saveOrUpdateDeliveryOrder(order);
		});
		return true;
	}
}
