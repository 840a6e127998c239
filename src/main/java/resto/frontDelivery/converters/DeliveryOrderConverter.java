/*
 * Converts delivery orders in both directions between the persisted DeliveryOrder entity and the
 * DeliveryOrderDto exchanged with delivery terminals. The static convert path builds a DTO from an
 * entity, trimming or reshaping fields to match the protocols the target terminal supports. The
 * instance path, createOrUpdateDeliveryOrder, first patches an incoming DTO with stored values
 * that older terminals cannot send. It then records change flags against the stored order and
 * copies the DTO into a new or existing entity, rebuilding items, discounts, payments, guests,
 * combos and opinion marks. Finally it saves the order, clears drafts for closed orders and fires
 * delivery events.
 */
package resto.frontDelivery.converters;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.sales.OrderServiceType;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSize;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.AppliedManualCondition;
import resto.delivery.order.DeletionMethod;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderComboInfo;
import resto.delivery.order.DeliveryOrderGuest;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;
import resto.delivery.order.DeliveryOrderItemStatus;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.services.DeliveryOrderEventsService;
import resto.delivery.services.DeliveryOrdersDraftService;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.BlackListInfo;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryExternalCourierServiceData;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryStatus;
import resto.front.marketing.MarketingSource;
import resto.front.order.RemovalType;
import resto.front.reserve.Region;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyItemResponse;
import resto.frontDelivery.dto.DeliveryExternalCourierServiceDataDto;
import resto.frontDelivery.dto.conception.ConceptionDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.order.DeletionMethodDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryCancelCauseDto;
import resto.frontDelivery.dto.order.DeliveryOrderComboDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderGuestDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemStatusDto;
import resto.frontDelivery.dto.order.DeliveryProblemDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.frontDelivery.dto.order.OrderLocationDto;
import resto.frontDelivery.dto.order.OrderTypeDto;
import resto.frontDelivery.dto.order.SurveyItemResponseDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItemDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.product.ProductGroupDto;
import resto.frontDelivery.dto.product.ProductSizeDto;
import resto.frontDelivery.dto.removalType.RemovalTypeDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.frontDelivery.services.DeliveryTerminalDateTimeHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

public class DeliveryOrderConverter {
    /**
     * Shared logger; only getDefaultOrderType's resolution tracing writes to it, and only at debug
     * level.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared generator for fallback delivery numbers given to orders from terminals without
     * sequential numbering.
     */
    private static final Random RANDOM = new Random();
    /**
     * Exclusive upper bound for Random.nextInt, so a fallback delivery number lies in 0..99998 and
     * is at most five digits.
     */
    private static final int MAX_DELIVERY_NUMBER = 99999;

    /**
     * Builds payment item entities from their DTOs while the incoming order is applied.
     */
    @NotNull
    private final PaymentItemConverter paymentItemConverter;
    /**
     * Builds discount entities from their DTOs while the incoming order is applied.
     */
    @NotNull
    private final DeliveryDiscountConverter deliveryDiscountConverter;
    /**
     * Source of stored orders, items, guests, combos and survey responses, and the sink that saves
     * the rebuilt order.
     */
    @NotNull
    private final DeliveryOrdersDao deliveryOrdersDao;
    @NotNull
    private final CustomerDao customerDao;
    @NotNull
    private final StreetDao streetDao;
    /**
     * Resolves referenced entities by id; getStrict is used for references the DTO names, so an
     * unknown id stops the update instead of being silently dropped.
     */
    @NotNull
    private final EntityManager entityManager;

    public DeliveryOrderConverter(@NotNull PaymentItemConverter paymentItemConverter,
                                  @NotNull DeliveryDiscountConverter deliveryDiscountConverter,
                                  @NotNull DeliveryOrdersDao deliveryOrdersDao,
                                  @NotNull CustomerDao customerDao,
                                  @NotNull StreetDao streetDao,
                                  @NotNull EntityManager entityManager) {
        this.deliveryDiscountConverter = deliveryDiscountConverter;
        this.paymentItemConverter = paymentItemConverter;
        this.deliveryOrdersDao = deliveryOrdersDao;
        this.customerDao = customerDao;
        this.streetDao = streetDao;
        this.entityManager = entityManager;
    }

    /**
     * Builds the DTO for one stored order as the given terminal should see it: nested entities
     * become small id/name DTOs, and the terminal's protocol set decides how waiters and discounts
     * are encoded. Throws when the order holds several discounts and the terminal cannot take a
     * discount list, or when an item or delivery status has no DTO counterpart.
     */
    @NotNull
    public static DeliveryOrderDto convert(@NotNull DeliveryOrder deliveryOrder, @NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryOrderDto deliveryOrderDto = new DeliveryOrderDto();

        deliveryOrderDto.setDeliveryId(deliveryOrder.getId());
        deliveryOrderDto.setSourceId(deliveryOrder.getSourceId());
        deliveryOrderDto.setMovedToDeliveryId(deliveryOrder.getMovedToDeliveryId());
        deliveryOrderDto.setMovedFromDeliveryId(deliveryOrder.getMovedFromDeliveryId());
        deliveryOrderDto.setAsap(deliveryOrder.isAsap());
        deliveryOrderDto.setMovedToTerminalGroupId(deliveryOrder.getMovedToTerminalGroupId());
        deliveryOrderDto.setMovedFromTerminalGroupId(deliveryOrder.getMovedFromTerminalGroupId());
        deliveryOrderDto.setOrderId(deliveryOrder.getOrderId());

        if (deliveryOrder.getConception() != null) {
            deliveryOrderDto.setConception(
                    new ConceptionDto(deliveryOrder.getConception().getId(), deliveryOrder.getConception().getName()));
        }

        deliveryOrderDto.setOrderType(convertOrderType(deliveryOrder.getOrderType()));

        deliveryOrderDto.setSelfService(deliveryOrder.isSelfService());

        // A null address on the order yields a null address in the DTO.
        deliveryOrderDto.setAddress(createDeliveryAddressDto(deliveryOrder.getAddress()));

        deliveryOrderDto.setComment(deliveryOrder.getComment());

        deliveryOrderDto.setCustomer((deliveryOrder.getCustomer() != null)
                ? CustomerConverter.createCustomerDto(deliveryOrder.getCustomer()) : null);

        deliveryOrderDto.setDeliveryDate(deliveryOrder.getDeliveryDate());

        deliveryOrderDto.setCreatedTime(deliveryOrder.getCreatedTime());
        deliveryOrderDto.setConfirmTime(deliveryOrder.getConfirmTime());
        deliveryOrderDto.setPrintTime(deliveryOrder.getPrintTime());
        deliveryOrderDto.setPackedTime(deliveryOrder.getPackedTime());
        deliveryOrderDto.setActualTime(deliveryOrder.getActualTime());
        deliveryOrderDto.setCloseTime(deliveryOrder.getCloseTime());

        deliveryOrderDto.setCancelTime(deliveryOrder.getCancelTime());
        deliveryOrderDto.setBillTime(deliveryOrder.getBillTime());

        deliveryOrderDto.setCookingFinishTime(deliveryOrder.getCookingFinishTime());

        deliveryOrderDto.setSendTime(deliveryOrder.getSendTime());
        deliveryOrderDto.setDeliveryDurationInMinutes(deliveryOrder.getDeliveryDurationInMinutes());

        deliveryOrderDto.setDeliveryStatus(createDeliveryStatusDto(deliveryOrder.getDeliveryStatus()));

        if (deliveryOrder.getDeliveryCancelCause() != null) {
            DeliveryCancelCause deliveryCancelCause = deliveryOrder.getDeliveryCancelCause();

            deliveryOrderDto.setDeliveryCancelCause(new DeliveryCancelCauseDto(deliveryCancelCause.getId(),
                    deliveryCancelCause.getName()));
            deliveryOrderDto.setDeliveryCancelComment(deliveryOrder.getDeliveryCancelComment());
        }

        if (deliveryOrder.getCourier() != null) {
            User courier = deliveryOrder.getCourier();

            deliveryOrderDto.setCourier(new UserDto(courier));
        }

        deliveryOrderDto.setCourierSelectedManually(deliveryOrder.isCourierSelectedManually());

        if (deliveryOrder.getDeliveryOperator() != null) {
            User deliveryOperator = deliveryOrder.getDeliveryOperator();

            deliveryOrderDto.setDeliveryOperator(new UserDto(deliveryOperator));
        }

        deliveryOrderDto.setEmailAddress(deliveryOrder.getEmailAddress());
        deliveryOrderDto.setOrderSum(deliveryOrder.getOrderSum());
        deliveryOrderDto.setPhoneNumber(deliveryOrder.getPhoneNumber());
        deliveryOrderDto.setPhoneExtension(deliveryOrder.getPhoneExtension());
        deliveryOrderDto.setCustomerName(deliveryOrder.getCustomerName());
        deliveryOrderDto.setDeliveryNumber(deliveryOrder.getDeliveryNumber());
        deliveryOrderDto.setIikoCard5Coupon(deliveryOrder.getIikoCard5Coupon());
        deliveryOrderDto.setReferrerId(deliveryOrder.getReferrerId());
        deliveryOrderDto.setCustomApiData(deliveryOrder.getCustomApiData());
        deliveryOrderDto.setRevision(deliveryOrder.getRevision());

        // The problem holder is read without a null check, so every stored order is expected to
        // carry one.
        DeliveryProblem problem = deliveryOrder.getProblem();
        deliveryOrderDto.setProblem(new DeliveryProblemDto(problem.getProblem(), problem.hasProblem()));

        // Items go first and are encoded per terminal, since createDeliveryOrderItemDto picks
        // between a full waiter DTO and a bare waiter id.
        for (DeliveryOrderItem item : deliveryOrder.getItems()) {
            deliveryOrderDto.getDeliveryOrderItems().add(createDeliveryOrderItemDto(item, deliveryTerminal));
        }

        for (DeliveryPaymentItem paymentItem : deliveryOrder.getPaymentItems()) {
            deliveryOrderDto.getPaymentItems().add(PaymentItemConverter.convert(paymentItem));
        }

        // Must run after the payment loop above, because it reads the payment items already placed
        // in the DTO to find extra customers named in organization details.
        deliveryOrderDto.setCustomersWithOrganizationDetailsInfo(
                createCustomersDtoForPaymentOrganizationDetailsInfo(deliveryOrderDto));

        for (DeliveryOrderGuest guest : deliveryOrder.getGuests()) {
            deliveryOrderDto.getDeliveryGuestItems().add(createDeliveryOrderGuestDto(guest));
        }

        // Combos carry no guest of their own; the guest is taken from the first stored item whose
        // combo id matches, so every combo is expected to have at least one such item.
        for (DeliveryOrderComboInfo combo : deliveryOrder.getCombos()) {
            Guid guestId = deliveryOrder.getItems().stream()
                    .filter(i -> combo.getId().equals(i.getComboId()))
                    .findFirst().get().getGuestId();
            deliveryOrderDto.getDeliveryComboItems().add(createDeliveryOrderComboDto(combo, guestId));
        }

        //мнение о заказе
        for (SurveyItemResponse itemResponse : deliveryOrder.getOpinionMarks()) {
            deliveryOrderDto.getOpinionMarks().add(new SurveyItemResponseDto(itemResponse));
        }

        for (AppliedManualCondition manualCondition : deliveryOrder.getAppliedManualConditions()) {
            deliveryOrderDto.getAppliedManualConditions().add(manualCondition.getConditionId());
        }

        // Terminals with the multi-discount protocol receive the full discount list; older ones
        // get at most one discount in the single-discount fields.
        if (deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MULTI_DISCOUNTS)) {
            for (DeliveryDiscount discount : deliveryOrder.getDiscounts()) {
                deliveryOrderDto.getDiscounts().add(DeliveryDiscountConverter.convert(discount));
            }
        } else {
            // для старых УДТС используется старый алгоритм скидок

            if (deliveryOrder.getDiscounts().size() > 1) {
                // A second discount cannot be expressed in the single-discount fields, so
                // conversion stops rather than sending part of the discounts.
                throw RestoException.format("Can't convert more than one discount for terminal which doesn't support multiple discounts.");
            }

            // With exactly one discount both the discount and its sum are sent; with none both
            // single-discount fields keep their DTO defaults.
            if (deliveryOrder.getDiscounts().size() == 1) {
                DeliveryDiscount discount = deliveryOrder.getDiscounts().get(0);

                deliveryOrderDto.setDiscount(DeliveryDiscountConverter.convert(discount));
                deliveryOrderDto.setDiscountOrIncreaseSum(discount.getDiscountOrIncreaseSum());
            }
        }

        deliveryOrderDto.setSourceKey(deliveryOrder.getSourceKey());

        if (deliveryOrder.getMarketingSource() != null) {
            deliveryOrderDto.setMarketingSource(new MarketingSourceDto(deliveryOrder.getMarketingSource().getId(),
                    deliveryOrder.getMarketingSource().getName()));
        }

        deliveryOrderDto.setPersonsCount(deliveryOrder.getPersonsCount());
        deliveryOrderDto.setSplitBetweenPersons(deliveryOrder.isSplitBetweenPersons());

        // A location is sent only when both coordinates are present; one coordinate alone is not
        // exported.
        if (deliveryOrder.getLatitude() != null && deliveryOrder.getLongitude() != null) {
            deliveryOrderDto.setLocation(new OrderLocationDto(deliveryOrder.getLatitude(), deliveryOrder.getLongitude()));
        }
        deliveryOrderDto.setZone(deliveryOrder.getZone());

        deliveryOrderDto.setIndexInCourierRoute(deliveryOrder.getIndexInCourierRoute());
        deliveryOrderDto.setCustomerAuthorizedInIikoBiz(deliveryOrder.isCustomerAuthorizedInIikoBiz());
        deliveryOrderDto.setOpinionComment(deliveryOrder.getOpinionComment());

        deliveryOrderDto.setPredictedCookingCompleteTime(deliveryOrder.getPredictedCookingCompleteTime());
        deliveryOrderDto.setPredictedDeliveryTime(deliveryOrder.getPredictedDeliveryTime());
        deliveryOrderDto.setEstimatedTimeOfArrival(deliveryOrder.getEstimatedTimeOfArrival());
        deliveryOrderDto.setLastVerifiedDeliveryRestrictionsHash(deliveryOrder.getLastVerifiedDeliveryRestrictionsHash());
        deliveryOrderDto.setLastDefaultTerminalDeliveryDurationInMinutes(deliveryOrder.getLastDefaultTerminalDeliveryDurationInMinutes());

        return deliveryOrderDto;
    }

    /**
     * Создать список DTO клиента который хранится в дополнительных данных по организации в DTO оплаты.
     */
    private static List<CustomerDto> createCustomersDtoForPaymentOrganizationDetailsInfo(
            @NotNull DeliveryOrderDto deliveryOrderDto) {
        List<CustomerDto> result = Lists.newArrayList();
        // The method is static, so it reaches the customer DAO through the service locator rather
        // than the instance field.
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);

        for (DeliveryPaymentItemDto paymentItem : deliveryOrderDto.getPaymentItems()) {
            if (paymentItem.getOrganizationDetailsInfo() == null) {
                continue;
            }
            Guid customerId = paymentItem.getOrganizationDetailsInfo().getCustomerId();

            // Клиента нет в заказе и он ещё не добавлен в результат.
            boolean isCustomerNotOrderOnIncludeInResult = (deliveryOrderDto.getCustomer() == null ||
                    !deliveryOrderDto.getCustomer().getCustomerId().equals(customerId)) &&
                    result.stream().allMatch(c -> !c.getCustomerId().equals(customerId));

            if (isCustomerNotOrderOnIncludeInResult) {

                Customer customer = customerDao.getCustomerByIdNullable(customerId);
                if (customer == null) {
                    throw RestoException.format("Can not convert delivery order %s (id %s): customer with id %s is not found.",
                            deliveryOrderDto.getDeliveryNumber(), deliveryOrderDto.getDeliveryId(),
                            paymentItem.getOrganizationDetailsInfo().getCustomerId());
                }
                CustomerDto customerDto = CustomerConverter.createCustomerDto(customer);

                result.add(customerDto);
            }
        }

        return result;
    }

    @NotNull
    private static DeliveryOrderGuestDto createDeliveryOrderGuestDto(@NotNull DeliveryOrderGuest guest) {
        return new DeliveryOrderGuestDto(guest.getId(), guest.getName());
    }

    /**
     * The guest id is passed in separately because the stored combo does not hold it; convert
     * derives it from the combo's items.
     */
    private static DeliveryOrderComboDto createDeliveryOrderComboDto(
            @NotNull DeliveryOrderComboInfo combo,
            @NotNull Guid guestId) {
        return new DeliveryOrderComboDto(combo.getId(), combo.getName(), combo.getAmount(),
                combo.getPrice(), combo.getSourceId(), combo.getProgramId(), guestId);

    }

    @NotNull
    private static DeliveryOrderItemDto createDeliveryOrderItemDto(@NotNull DeliveryOrderItem item, @NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryOrderItemDto itemDto = new DeliveryOrderItemDto();

        itemDto.setId(item.getId());
        itemDto.setAmount(item.getAmount());
        itemDto.setPrice(item.getPrice());
        itemDto.setPricePredefined(item.isPricePredefined());
        itemDto.setComment(item.getComment());
        itemDto.setSum(item.getSum());
        itemDto.setDeleted(item.isDeleted());
        itemDto.setStatus(createDeliveryOrderItemStatusDto(item.getStatus()));
        itemDto.setGuestId(item.getGuestId());
        itemDto.setComboId(item.getComboId());
        itemDto.setRank(item.getRank());

        if (item.getWaiter() != null) {
            if (deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.EXCHANGE_BY_DTOS)) {
                itemDto.setWaiter(new UserDto(item.getWaiter()));
            } else {
                itemDto.setWaiterId(item.getWaiter().getId());
            }
        }

        if (item.getDeletionMethod() != null) {
            itemDto.setDeletionMethod(createDeletionMethodDto(item.getDeletionMethod()));
        }

        itemDto.setSplitted(item.isSplitted());
        itemDto.setMainPiece(item.isMainPiece());
        itemDto.setOrderItemsAggregationId(item.getOrderItemsAggregationId());
        itemDto.setComboGroupId(item.getComboGroupId());

        if (item.getSize() != null) {
            ProductSize size = item.getSize();
            itemDto.setSize(new ProductSizeDto(size));
        }

        Product product = item.getProduct();
        itemDto.setProduct(new ProductDto(product.getId(), product.getName()));

        for (DeliveryOrderItemModifier modifier : item.getModifiers()) {
            ProductGroupDto productGroupDto = modifier.getModifierGroup() != null
                    ? new ProductGroupDto(modifier.getModifierGroup().getId(), modifier.getModifierGroup().getName())
                    : null;

            ProductSizeDto productSizeDto = modifier.getSize() != null
                    ? new ProductSizeDto(modifier.getSize())
                    : null;
            ProductDto productDto = new ProductDto(modifier.getProduct().getId(), modifier.getProduct().getName());
            DeliveryOrderItemModifierDto modifierDto = new DeliveryOrderItemModifierDto(modifier.getId(),
                    modifier.getAmount(), productSizeDto, modifier.getPrice(), modifier.isPricePredefined(),
                    modifier.getSum(), modifier.isDeleted(), productGroupDto, productDto, modifier.isCommon());

            if (modifier.getDeletionMethod() != null) {
                modifierDto.setDeletionMethod(createDeletionMethodDto(modifier.getDeletionMethod()));
            }

            itemDto.getModifiers().add(modifierDto);
        }

        return itemDto;
    }

    /**
     * Reduces a deletion method to its removal type's id and name plus the comment; the removal
     * type is expected to be set.
     */
    private static DeletionMethodDto createDeletionMethodDto(DeletionMethod deletionMethod) {
        RemovalType removalType = deletionMethod.getRemovalType();
        RemovalTypeDto removalTypeDto = new RemovalTypeDto(removalType.getId(), removalType.getName());
        DeletionMethodDto deletionMethodDto = new DeletionMethodDto();

        deletionMethodDto.setRemovalType(removalTypeDto);
        deletionMethodDto.setComment(deletionMethod.getComment());

        return deletionMethodDto;
    }

    @Nullable
    private static DeliveryAddressDto createDeliveryAddressDto(@Nullable DeliveryAddress address) {
        if (address == null) {
            return null;
        }

        DeliveryAddressDto deliveryAddressDto = new DeliveryAddressDto();

        deliveryAddressDto.setLine1(address.getLine1());
        deliveryAddressDto.setLine2(address.getLine2());
        deliveryAddressDto.setAdditionalInfo(address.getAdditionalInfo());
        deliveryAddressDto.setBuilding(address.getBuilding());
        deliveryAddressDto.setFlat(address.getFlat());
        deliveryAddressDto.setHouse(address.getHouse());
        deliveryAddressDto.setEntrance(address.getEntrance());
        deliveryAddressDto.setFloor(address.getFloor());
        deliveryAddressDto.setDoorphone(address.getDoorphone());
        deliveryAddressDto.setExternalCartographyId(address.getExternalCartographyId());
        deliveryAddressDto.setIndex(address.getIndex());

        if (address.getRegion() != null) {
            deliveryAddressDto.setRegionId(address.getRegion().getId());
            deliveryAddressDto.setRegionName(address.getRegion().getName());
        }
        StreetDto streetDto = address.getStreet() != null
                ? StreetConverter.convert(address.getStreet()) : null;
        deliveryAddressDto.setStreet(streetDto);

        return deliveryAddressDto;
    }

    /**
     * One-to-one mapping of item statuses; any constant not listed here throws, so a new status
     * must be added both here and in createDeliveryOrderItemStatus.
     */
    @NotNull
    private static DeliveryOrderItemStatusDto createDeliveryOrderItemStatusDto(@NotNull DeliveryOrderItemStatus status) {
        switch (status) {
            case ADDED:
                return DeliveryOrderItemStatusDto.ADDED;
            case COOKING_COMPLETED:
                return DeliveryOrderItemStatusDto.COOKING_COMPLETED;
            case COOKING_STARTED:
                return DeliveryOrderItemStatusDto.COOKING_STARTED;
            case PRINTED_NOT_COOKING:
                return DeliveryOrderItemStatusDto.PRINTED_NOT_COOKING;
            case SERVED:
                return DeliveryOrderItemStatusDto.SERVED;
            default:
                throw RestoException.format("unexpected status %s", status);
        }
    }

    @NotNull
    public static DeliveryStatusDto createDeliveryStatusDto(@NotNull DeliveryStatus deliveryStatus) {
        switch (deliveryStatus) {
            case ON_WAY:
                return DeliveryStatusDto.ON_WAY;
            case WAITING:
                return DeliveryStatusDto.WAITING;
            case CANCELLED:
                return DeliveryStatusDto.CANCELLED;
            case CLOSED:
                return DeliveryStatusDto.CLOSED;
            case NEW:
                return DeliveryStatusDto.NEW;
            case DELIVERED:
                return DeliveryStatusDto.DELIVERED;
            case UNCONFIRMED:
                return DeliveryStatusDto.UNCONFIRMED;
            default:
                throw RestoException.format("unexpected status %s", deliveryStatus);
        }
    }

    /**
     * Entry point for orders coming from outside a terminal session: it marks the update as
     * external, which forces events, assigns an order id when missing and leaves the
     * last-modifying node empty.
     */
    public void createExternalDeliveryOrder(@NotNull DeliveryOrderDto deliveryOrderDto,
                                            @Nullable DeliveryTerminal deliveryTerminal) {
        /* Если указан терминал доставки, то заказ создается от его лица. Если null, то от лица системы.
         */
        createOrUpdateDeliveryOrder(deliveryOrderDto, deliveryTerminal, true, Lists.newArrayList());
    }

    /**
     * Entry point for a terminal saving its own order; the terminal is required here and the
     * update is not marked external.
     */
    public void createOrUpdateDeliveryOrder(@NotNull DeliveryOrderDto deliveryOrderDto,
                                            @NotNull DeliveryTerminal deliveryTerminal,
                                            @NotNull Collection<Guid> movedOrderItems) {
        createOrUpdateDeliveryOrder(deliveryOrderDto, deliveryTerminal, false, movedOrderItems);
    }

    private void createOrUpdateDeliveryOrder(@NotNull DeliveryOrderDto deliveryOrderDto,
                                             @Nullable DeliveryTerminal deliveryTerminal,
                                             boolean externalDeliveryUpdate,
                                             @NotNull Collection<Guid> movedOrderItems) {
        DeliveryOrder deliveryOrder = deliveryOrdersDao.tryGetDeliveryOrderById(deliveryOrderDto.getDeliveryId());

        // Попытка подкорректировать заказ, чтобы могли изменить устаревшие терминалы
        fixDeliveryOrderDto(deliveryOrderDto, deliveryOrder, deliveryTerminal);

        boolean isNewDelivery = deliveryOrder == null;
        boolean isDeliverySplit = isDeliverySplit(deliveryOrderDto, deliveryOrder);
        boolean isOrderTypeChange = isOrderTypeChanged(deliveryOrderDto, deliveryOrder);
        boolean cancelDelivery = isDeliveryCancelled(deliveryOrderDto, deliveryOrder);
        boolean problemFlagChanged = isProblemFlagChanged(deliveryOrderDto, deliveryOrder);
        boolean customerOpinionChanged = isCustomerOpinionChanged(deliveryOrderDto, deliveryOrder);

        // Для существующего заказа сохраняем черновик, если пришла устаревшая ревизия от другого терминала
        if (deliveryOrder == null) {
            deliveryOrder = new DeliveryOrder();
            deliveryOrder.setId(deliveryOrderDto.getDeliveryId());
            deliveryOrder.setDeliveryTerminal(deliveryTerminal);
            deliveryOrder.setSourceKey(deliveryOrderDto.getSourceKey());
        } else {
            createDraftIfConflicted(deliveryOrderDto, deliveryTerminal, deliveryOrder);
        }

        updateDeliveryOrder(deliveryOrder, deliveryOrderDto);

        // Each process step clears the entity's collection and refills it from the DTO, so the DTO
        // is treated as the full state; items, payments and guests are left untouched when the DTO
        // marks the order deleted, while discounts, combos, marks and conditions are always
        // rebuilt.
        processDeliveryOrderItems(deliveryOrderDto, deliveryOrder);
        processDeliveryDiscounts(deliveryOrderDto, deliveryOrder);
        processDeliveryPaymentItems(deliveryOrderDto, deliveryOrder);
        processDeliveryGuests(deliveryOrderDto, deliveryOrder);
        processDeliveryCombos(deliveryOrderDto, deliveryOrder);
        processOpinionMarks(deliveryOrderDto, deliveryOrder);
        processAppliedManualConditions(deliveryOrderDto, deliveryOrder);

        // Only a terminal's own update records that terminal as the last modifier; external and
        // system updates clear it. createDraftIfConflicted reads this on the next save to tell
        // whether the incoming revision came from the same node.
        if (deliveryTerminal != null && !externalDeliveryUpdate) {
            deliveryOrder.setLastModifyDeliveryNode(deliveryTerminal.getId());
        } else {
            deliveryOrder.setLastModifyDeliveryNode(null);
        }

        // External orders arriving without an order id, either null or Guid.EMPTY, get a freshly
        // generated one before saving.
        if (externalDeliveryUpdate && (deliveryOrder.getOrderId() == null || Guid.EMPTY.equals(deliveryOrder.getOrderId()))) {
            deliveryOrder.setOrderId(Guid.next());
        }

        deliveryOrdersDao.saveOrUpdateDeliveryOrder(deliveryOrder);

        // Чистим драфты для закрытых заказов
        if (deliveryOrder.isClosed()) {
            DeliveryOrdersDraftService.deleteDeliveryOrderDrafts(deliveryOrder);
        }

        // События генерируются для внешних обновлений и для терминалов текущего подразделения,
        // поддерживающих генерацию событий на фронте
        boolean fireEventNeeded = externalDeliveryUpdate;
        if (deliveryTerminal != null) {
            boolean isTerminalExternalOrOld = deliveryTerminal.belongsToCurrentDepartment()
                    && deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELIVERY_FRONT_EVENTS_GENERATION);
            fireEventNeeded |= isTerminalExternalOrOld;
        }
        if (fireEventNeeded) {
            // A new order always fires created; then either the blacklist event, when the customer
            // is blacklisted, or confirmed when the status is NEW. A blacklisted customer's order
            // in NEW status therefore gets no confirmed event.
            if (isNewDelivery) {
                DeliveryOrderEventsService.fireDeliveryCreated(deliveryOrder);

                Customer customer = deliveryOrder.getCustomer();
                BlackListInfo customerBlackListInfo = customer != null ? customer.getBlackListInfo() : null;

                if (customerBlackListInfo != null && customerBlackListInfo.isInBlackList()) {
                    DeliveryOrderEventsService.fireDeliveryCreatedToBlackListUser(deliveryOrder);
                } else if (deliveryOrder.getDeliveryStatus() == DeliveryStatus.NEW) {
                    DeliveryOrderEventsService.fireDeliveryConfirmed(deliveryOrder);
                }
            } else {
                // An existing order fires cancelled only on the transition into CANCELLED; any
                // other save, including a resave of an already cancelled order, counts as an edit.
                if (cancelDelivery) {
                    DeliveryOrderEventsService.fireDeliveryCancelled(deliveryOrder);
                } else {
                    DeliveryOrderEventsService.fireDeliveryEdited(deliveryOrder, null);
                }
            }

            // The split, problem, opinion and order-type events are independent of each other and
            // of the created or edited event, so one save can raise several of them.
            if (isDeliverySplit) {
                DeliveryOrderEventsService.fireDeliverySplit(deliveryOrder);
            }

            if (problemFlagChanged) {
                DeliveryOrderEventsService.fireDeliveryProblemChanged(deliveryOrder, null);
            }

            if (customerOpinionChanged) {
                DeliveryOrderEventsService.fireCustomerOpinionChanged(deliveryOrder, null);
            }

            if (isOrderTypeChange) {
                DeliveryOrderEventsService.fireDeliveryOrderTypeChanged(deliveryOrder);
            }
        }
    }

    /**
     * Replaces all stored marks with those built from the DTO; an empty DTO list removes every
     * mark.
     */
    private void processOpinionMarks(DeliveryOrderDto deliveryOrderDto, DeliveryOrder deliveryOrder) {
        deliveryOrder.getOpinionMarks().clear();
        deliveryOrder.getOpinionMarks().addAll(convertOpinionMarks(deliveryOrderDto.getOpinionMarks(), deliveryOrder));
    }

    /**
     * Each mark reuses the stored response for the same survey item on this order, keeping its id,
     * or creates one with a new id. An unknown survey item id throws through getStrict, and the
     * mark, survey item and order id are rewritten in both cases.
     */
    private Collection<SurveyItemResponse> convertOpinionMarks(Iterable<SurveyItemResponseDto> opinionMarkDtos, DeliveryOrder deliveryOrder) {
        Collection<SurveyItemResponse> itemResponses = Lists.newArrayList();
        for (SurveyItemResponseDto itemResponseDto : opinionMarkDtos) {
            SurveyItem surveyItem = entityManager.getStrict(SurveyItem.class, itemResponseDto.getSurveyItemId());
            SurveyItemResponse itemResponse = deliveryOrdersDao
                    .getSurveyItemResponseBySurveyItem(deliveryOrder.getId(), surveyItem);
            if (itemResponse == null) {
                itemResponse = new SurveyItemResponse(Guid.next());
            }
            itemResponse.setMark(itemResponseDto.getMark());
            itemResponse.setSurveyItem(surveyItem);
            itemResponse.setDeliveryOrderId(deliveryOrder.getId());
            itemResponses.add(itemResponse);
        }
        return itemResponses;
    }

    /**
     * Корректирует DTO от устаревших терминалов, которые не поддерживают новые данные.
     */
    private static void fixDeliveryOrderDto(@NotNull DeliveryOrderDto deliveryOrderDto,
                                     @Nullable DeliveryOrder existingDelivery,
                                     @Nullable DeliveryTerminal deliveryTerminal) {
        correctDeliveryStatusTimes(deliveryOrderDto, existingDelivery, deliveryTerminal);

        correctCustomerOpinion(deliveryOrderDto, existingDelivery);

        if (deliveryTerminal != null) {
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELIVERY_ORDER_GUESTS)) {
                correctDeliveryOrderGuests(deliveryOrderDto, existingDelivery);
            }

            if (existingDelivery != null && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELIVERY_DURATION_TIME)) {
                deliveryOrderDto.setDeliveryDurationInMinutes(existingDelivery.getDeliveryDurationInMinutes());
            }

            // Only an empty delivery number from a terminal without sequential numbering gets a
            // random one; a number already present is never replaced.
            if (StringUtils.isEmpty(deliveryOrderDto.getDeliveryNumber()) && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELIVERY_NUMBER_SEQUENT)) {
                deliveryOrderDto.setDeliveryNumber(Integer.toString(RANDOM.nextInt(MAX_DELIVERY_NUMBER)));
            }

            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MARKETING_SOURCE)
                    && existingDelivery != null && existingDelivery.getMarketingSource() != null) {
                deliveryOrderDto.setMarketingSource(new MarketingSourceDto(existingDelivery.getMarketingSource().getId(), existingDelivery.getMarketingSource().getName()));
            }

            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.ORDER_LOCATION)
                    && existingDelivery != null && existingDelivery.getLatitude() != null && existingDelivery.getLongitude() != null) {
                correctOrderLocation(deliveryOrderDto, existingDelivery);
            }

            // A missing order type is filled in only for terminals without the order-type
            // protocol; for other callers a null type reaches updateDeliveryOrder, which rejects
            // it with a displayable error.
            if ((deliveryOrderDto.getOrderType() == null)
                    && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.ORDER_TYPE)) {
                correctOrderType(deliveryOrderDto, existingDelivery);
            }

            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.CORPIT_SERVICE)
                    && existingDelivery != null && existingDelivery.isCustomerAuthorizedInIikoBiz()) {
                deliveryOrderDto.setCustomerAuthorizedInIikoBiz(true);
            }

            // For a terminal without this protocol whose stored order is marked authorized, the
            // flag is kept and the discount of every payment item of that subtype is reset to
            // zero.
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.IIKONET_SIMPLE_AUTHORIZATION_AND_MARKETING_CAMPAIGNS) && existingDelivery != null) {
                if (existingDelivery.isCustomerAuthorizedInIikoBiz()) {
                    deliveryOrderDto.setCustomerAuthorizedInIikoBiz(existingDelivery.isCustomerAuthorizedInIikoBiz());

                    // обнуляем скидку в оплатах iikoNet
                    for (DeliveryPaymentItemDto paymentItemDto : deliveryOrderDto.getPaymentItems()) {
                        if (paymentItemDto instanceof IikoNetDeliveryPaymentItemDto) {
                            IikoNetDeliveryPaymentItemDto iikoNetDeliveryPaymentItemDto = (IikoNetDeliveryPaymentItemDto) paymentItemDto;

                            iikoNetDeliveryPaymentItemDto.setDiscount(BigDecimal.ZERO);
                        }
                    }
                }
            }

            // An older terminal's single discount is folded into the discount list, carrying the
            // separate sum onto the discount DTO, so processDeliveryDiscounts needs only the list.
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MULTI_DISCOUNTS)
                    && (deliveryOrderDto.getDiscount() != null)) {

                DeliveryDiscountDto singleDiscountDto = deliveryOrderDto.getDiscount();
                singleDiscountDto.setDiscountOrIncreaseSum(deliveryOrderDto.getDiscountOrIncreaseSum());
                deliveryOrderDto.getDiscounts().add(singleDiscountDto);

            }

            // Terminals without DTO exchange send bare waiter ids; wrapping each in a UserDto with
            // a placeholder name lets setDeliveryOrderItems resolve every waiter the same way, by
            // the id inside the DTO.
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.EXCHANGE_BY_DTOS)) {
                for (DeliveryOrderItemDto orderItemDto : deliveryOrderDto.getDeliveryOrderItems()) {
                    Guid waiterId = orderItemDto.getWaiterId();
                    if (waiterId != null) {
                        UserDto waiterDto = new UserDto(waiterId, "<unknown>");
                        orderItemDto.setWaiter(waiterDto);
                    }
                }
            }
        }
    }

    /**
     * Once a stored order has an opinion comment or any mark, the DTO is overwritten with the
     * stored comment, marks and averages. Incoming opinion data is therefore ignored for such
     * orders, and isCustomerOpinionChanged then compares equal values.
     */
    private static void correctCustomerOpinion(DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder existingDelivery) {
        if (existingDelivery != null && (!Strings.isNullOrEmpty(existingDelivery.getOpinionComment())
                || !existingDelivery.getOpinionMarks().isEmpty())) {
            deliveryOrderDto.setOpinionComment(existingDelivery.getOpinionComment());
            deliveryOrderDto.getOpinionMarks().clear();
            for (SurveyItemResponse itemResponse : existingDelivery.getOpinionMarks()) {
                deliveryOrderDto.getOpinionMarks().add(new SurveyItemResponseDto(itemResponse));
            }
            deliveryOrderDto.setAvgMark(existingDelivery.getAvgMark());
            deliveryOrderDto.setAvgCourierMark(existingDelivery.getAvgCourierMark());
            deliveryOrderDto.setAvgOperatorMark(existingDelivery.getAvgOperatorMark());
            deliveryOrderDto.setAvgFoodMark(existingDelivery.getAvgFoodMark());
        }
    }

    /**
     * When the street, house, building and city are unchanged, the stored coordinates are put into
     * the DTO, so a terminal without the location protocol does not clear a location it never
     * knew. Any change in those address parts leaves the DTO's location as it came.
     */
    private static void correctOrderLocation(@NotNull DeliveryOrderDto deliveryOrderDto, @NotNull DeliveryOrder existingDelivery) {
        DeliveryAddressDto deliveryAddressDto = deliveryOrderDto.getAddress();
        DeliveryAddress existingDeliveryAddress = existingDelivery.getAddress();

        if ((deliveryAddressDto != null && existingDeliveryAddress != null) // В заказе есть адрес
                && (existingDeliveryAddress.getStreet().getCity() != null) // Город улицы не null
                // И смотрим что бы все изменяемые данные были равны
                && Objects.equals(deliveryAddressDto.getStreet().getStreetId(), existingDeliveryAddress.getStreet().getId())
                && Objects.equals(deliveryAddressDto.getHouse(), existingDeliveryAddress.getHouse())
                && Objects.equals(deliveryAddressDto.getBuilding(), existingDeliveryAddress.getBuilding())
                && Objects.equals(deliveryAddressDto.getStreet().getCityId(), existingDeliveryAddress.getStreet().getCity().getId())) {

            // The caller checks that both coordinates are stored before calling, so these non-null
            // checks always pass on that path.
            deliveryOrderDto.setLocation(new OrderLocationDto(Objects.requireNonNull(existingDelivery.getLatitude()),
                    Objects.requireNonNull(existingDelivery.getLongitude())));
        }
    }

    /**
     * Uses the stored order's type when the order exists; for an unknown order it falls back to
     * the default type for pickup or courier delivery, chosen by the DTO's self-service flag.
     */
    private static void correctOrderType(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        OrderType orderType;
        if (deliveryOrder != null) {
            orderType = deliveryOrder.getOrderType();
        } else {
            //Случай, когда приходят данные от "старого" терминала и мы ничего не знаем о заказе.
            orderType = getDefaultOrderType(deliveryOrderDto.isSelfService());
        }
        OrderTypeDto orderTypeDto = convertOrderType(orderType);
        deliveryOrderDto.setOrderType(orderTypeDto);
    }

    public static OrderTypeDto convertOrderType(@NotNull OrderType orderType) {
        return new OrderTypeDto(orderType.getId(), orderType.getName());
    }

    @NotNull
    public static OrderType getDefaultOrderType(boolean isSelfService) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Self-service maps to pickup, otherwise to courier delivery; only these two service types
        // are ever resolved here.
        OrderServiceType orderServiceType = isSelfService
                    ? OrderServiceType.DELIVERY_PICKUP
                    : OrderServiceType.DELIVERY_BY_COURIER;

        List<OrderType> orderTypes = entityManager.getAll(OrderType.class).stream()
                .filter(ot -> !ot.isDeleted() && ot.getOrderServiceType() == orderServiceType)
                .collect(Collectors.toList());

        OrderType orderTypeByServiceType = null;
        if (!orderTypes.isEmpty()) {
            List<OrderType> defaultOrderTypes = orderTypes.stream()
                    .filter(OrderType::getDefaultForServiceType)
                    .collect(Collectors.toList());

            // Several active types flagged as default leave no single answer, so the method
            // refuses instead of picking one.
            if (defaultOrderTypes.size() > 1) {
                throw RestoException.format("For order service type '%s' found %d order types that have their default "
                        + "for order service type flag set on: %s.",
                        orderServiceType, defaultOrderTypes.size(), defaultOrderTypes);
            } else if (!defaultOrderTypes.isEmpty()) {
                logDefaultOrderTypesResolution("it's the only active order type for this service type", defaultOrderTypes.get(0), orderTypes);
                return defaultOrderTypes.get(0);
            }

            // запоминаем первый, если не нашли ни одного по умолчанию
            orderTypeByServiceType =  orderTypes.get(0);
        }

        // берём системный, если такой существует и не удалён
        String resId = LocalizationUtil.getEnumResourceId(orderServiceType, "NAME");
        Guid systemOrderTypeId = Guid.named(resId);
        OrderType systemOrderType = entityManager.get(OrderType.class, systemOrderTypeId);
        if (systemOrderType != null && !systemOrderType.isDeleted()) {
            logDefaultOrderTypesResolution("it's the active system order type for this service type", systemOrderType, orderTypes);
            return systemOrderType;
        }

        if (orderTypeByServiceType != null) {
            logDefaultOrderTypesResolution("it's just the first active order type for this service type", orderTypeByServiceType, orderTypes);
            return orderTypeByServiceType;
        }

        if (systemOrderType != null) {
            logDefaultOrderTypesResolution("it's the system order type for this service type nonetheless it's deleted", systemOrderType, orderTypes);
            return systemOrderType;
        }

        throw DisplayableException.error(RestoServerResources.DefaultOrderTypeWasNotFound);
    }

    /**
     * Builds the message only when debug logging is on, avoiding the formatting of the type list
     * otherwise.
     */
    private static void logDefaultOrderTypesResolution(String reason, OrderType chosenOrderType, List<OrderType> applicableOrderTypes) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Using %s as default order type for %s because %s. Applicable types: %s.",
                    chosenOrderType, chosenOrderType.getOrderServiceType(), reason, applicableOrderTypes));
        }
    }


    // Создаёт гостя доставки или использует существующего, привязывает все позиции заказа к нему
    private static void correctDeliveryOrderGuests(@NotNull DeliveryOrderDto deliveryOrderDto,
                                            @Nullable DeliveryOrder deliveryOrder) {
        deliveryOrderDto.getDeliveryGuestItems().clear();
        deliveryOrderDto.setPersonsCount(1);
        deliveryOrderDto.setSplitBetweenPersons(false);

        Guid guestId;
        if (deliveryOrder == null) {
            // The name is surname plus name, trimmed; with an empty surname the leading space is
            // removed, giving just the name. Without a customer DTO the order's plain customer
            // name is used.
            String customerName = deliveryOrderDto.getCustomer() != null ? StringUtils.trim(String.format("%s %s",
                    StringUtils.trimToEmpty(deliveryOrderDto.getCustomer().getCustomerSurname()),
                    deliveryOrderDto.getCustomer().getCustomerName())) : deliveryOrderDto.getCustomerName();

            String guestName = customerName == null || customerName.isEmpty() ?
                    LocalizationUtil.getMessage(RestoServerResources.GuestNumFormat, 1) : customerName;

            guestId = Guid.next();
            deliveryOrderDto.getDeliveryGuestItems().add(new DeliveryOrderGuestDto(guestId, guestName));
        } else {
            if (deliveryOrder.getGuests().size() != 1) {
                throw RestoException.format("Delivery order %s (id %s) contains %s guests, while delivery terminal does not support this.",
                        deliveryOrder.getDeliveryNumber(), deliveryOrder.getId(), deliveryOrder.getGuests().size());
            }

            deliveryOrderDto.getDeliveryGuestItems().add(createDeliveryOrderGuestDto(deliveryOrder.getGuests().get(0)));
            guestId = deliveryOrder.getGuests().get(0).getId();
        }

        for (DeliveryOrderItemDto orderItemDto : deliveryOrderDto.getDeliveryOrderItems()) {
            orderItemDto.setGuestId(guestId);
        }
    }

    private static void correctDeliveryStatusTimes(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder,
                                            @Nullable  DeliveryTerminal deliveryTerminal) {
        if (deliveryOrderDto.getCreatedTime() == null) {

            if (deliveryOrder != null) {
                deliveryOrderDto.setCreatedTime(deliveryOrder.getCreatedTime());
            } else {
                Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(true, deliveryOrderDto, deliveryTerminal);
                deliveryOrderDto.setCreatedTime(now);
            }
        }

        if (deliveryOrderDto.getDeliveryStatus() == DeliveryStatusDto.CANCELLED && deliveryOrderDto.getCancelTime() == null) {

            // A stored time is reused first. Current terminal time is taken only when the order is
            // new or enters this status now; an order already in the status with no stored time
            // keeps a null time.
            if (deliveryOrder != null && deliveryOrder.getCancelTime() != null) {
                deliveryOrderDto.setCancelTime(deliveryOrder.getCancelTime());
            } else if (deliveryOrder == null || deliveryOrder.getDeliveryStatus() != DeliveryStatus.CANCELLED) {
                Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(true, deliveryOrderDto, deliveryTerminal);
                deliveryOrderDto.setCancelTime(now);
            }

        } else if (deliveryOrderDto.getDeliveryStatus() == DeliveryStatusDto.ON_WAY && deliveryOrderDto.getSendTime() == null) {

            if (deliveryOrder != null && deliveryOrder.getSendTime() != null) {
                deliveryOrderDto.setSendTime(deliveryOrder.getSendTime());
            } else if (deliveryOrder == null || deliveryOrder.getDeliveryStatus() != DeliveryStatus.ON_WAY) {
                Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(true, deliveryOrderDto, deliveryTerminal);
                deliveryOrderDto.setSendTime(now);
            }
        } else if (deliveryOrderDto.getDeliveryStatus() == DeliveryStatusDto.CLOSED && deliveryOrderDto.getActualTime() == null) {
            if (deliveryOrder != null && deliveryOrder.getActualTime() != null) {
                deliveryOrderDto.setActualTime(deliveryOrder.getActualTime());
            } else if (deliveryOrder == null || deliveryOrder.getDeliveryStatus() != DeliveryStatus.CLOSED) {
                Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(true, deliveryOrderDto, deliveryTerminal);
                deliveryOrderDto.setActualTime(now);
            }
        } else if (deliveryOrderDto.mayBeBilled() && deliveryOrderDto.getBillTime() == null) {
            // запасное время выставления счёта: через 30 минут от текущего
            Date billTime = DateUtils.toDate(LocalDateTime.now().plusMinutes(30));
            deliveryOrderDto.setBillTime(billTime);
        }
    }

    /**
     * Counts as changed when the comment text differs or the number of marks differs; for a new
     * order, any non-empty comment or at least one mark counts.
     */
    private static boolean isCustomerOpinionChanged(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        if (deliveryOrder != null) {
            return !StringUtils.equals(deliveryOrder.getOpinionComment(), deliveryOrderDto.getOpinionComment())
                    || deliveryOrder.getOpinionMarks().size() != deliveryOrderDto.getOpinionMarks().size();
        } else {
            return !Strings.isNullOrEmpty(deliveryOrderDto.getOpinionComment())
                    || !deliveryOrderDto.getOpinionMarks().isEmpty();
        }
    }

    /**
     * Because && binds tighter than ||, the result is true whenever the DTO reports a problem, and
     * also when an existing order's flag differs from the DTO's. Example: stored true, DTO false
     * gives true; stored false, DTO false gives false.
     */
    private static boolean isProblemFlagChanged(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        return deliveryOrder != null
                && deliveryOrder.getProblem().hasProblem() != deliveryOrderDto.getProblem().hasProblem()
                || deliveryOrderDto.getProblem().hasProblem();
    }

    private static boolean isDeliveryCancelled(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        // заказ отменяется сейчас, а не был отменён ранее
        return deliveryOrderDto.getDeliveryStatus() == DeliveryStatusDto.CANCELLED
                && (deliveryOrder == null || deliveryOrder.getDeliveryStatus() != DeliveryStatus.CANCELLED);
    }

    /**
     * A split is detected when a source id appears: a new order that already has one, or an
     * existing order gaining one for the first time. Changing one source id to another is not
     * reported.
     */
    private static boolean isDeliverySplit(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        if (deliveryOrder != null) {
            return deliveryOrder.getSourceId() == null && deliveryOrderDto.getSourceId() != null;
        } else {
            return deliveryOrderDto.getSourceId() != null;
        }
    }

    /**
     * New orders, and DTOs without an order type, never report a change; otherwise the type ids
     * are compared.
     */
    private static boolean isOrderTypeChanged(@NotNull DeliveryOrderDto deliveryOrderDto, @Nullable DeliveryOrder deliveryOrder) {
        return deliveryOrder != null && deliveryOrderDto.getOrderType() != null
                && !Objects.equals(deliveryOrder.getOrderType().getId(), deliveryOrderDto.getOrderType().getId());
    }

    private static void createDraftIfConflicted(@NotNull DeliveryOrderDto deliveryOrderDto,
                                         @Nullable DeliveryTerminal changedTerminal,
                                         @NotNull DeliveryOrder oldOrder) {
        // The save is treated as a conflict when the caller is not the node that last saved the
        // order, which is always the case for a system caller with no terminal.
        boolean savedNotByChanger = changedTerminal == null
                || !Objects.equals(oldOrder.getLastModifyDeliveryNode(), changedTerminal.getId());
        // Example: stored revision 7 saved by another terminal and incoming revision 5 produces a
        // draft of the stored order before it is overwritten; the same node resending revision 5
        // produces none.
        if (deliveryOrderDto.getRevision() < oldOrder.getRevision() && savedNotByChanger) {
            DeliveryOrdersDraftService.createDeliveryOrderDraft(oldOrder);
        }
    }

    private void processDeliveryPaymentItems(@NotNull DeliveryOrderDto deliveryOrderDto,
                                       @NotNull DeliveryOrder deliveryOrder) {
        // в случае удаленного заказа модификация зависимых компонентов не нужна
        if (deliveryOrderDto.isOrderDeleted()) {
            return;
        }

        // Payment items are rebuilt from scratch, each created by the payment converter against
        // this order.
        deliveryOrder.getPaymentItems().clear();

        for (DeliveryPaymentItemDto paymentItemDto : deliveryOrderDto.getPaymentItems()) {
            deliveryOrder.getPaymentItems().add(paymentItemConverter.createPaymentItem(paymentItemDto, deliveryOrder));
        }
    }

    private void processDeliveryOrderItems(@NotNull DeliveryOrderDto deliveryOrderDto,
                                           @NotNull DeliveryOrder deliveryOrder) {
        // в случае удаленного заказа модификация зависимых компонентов не нужна
        if (deliveryOrderDto.isOrderDeleted()) {
            return;
        }

        // Items are rebuilt in DTO order; entities are reused by id where stored, so items missing
        // from the DTO drop out of the order.
        deliveryOrder.getItems().clear();
        deliveryOrder.getItems().addAll(setDeliveryOrderItems(deliveryOrder, deliveryOrderDto.getDeliveryOrderItems()));
    }

    private void processDeliveryDiscounts(@NotNull DeliveryOrderDto deliveryOrderDto,
                                          @NotNull DeliveryOrder deliveryOrder) {
        // Discounts are rebuilt even for an order marked deleted, unlike items, payments and
        // guests.
        deliveryOrder.getDiscounts().clear();

        for (DeliveryDiscountDto discount : deliveryOrderDto.getDiscounts()) {
            deliveryOrder.getDiscounts().add(deliveryDiscountConverter.createDiscount(deliveryOrder, discount));
        }
    }

    private void processDeliveryGuests(@NotNull DeliveryOrderDto deliveryOrderDto,
                                       @NotNull DeliveryOrder deliveryOrder) {
        // в случае удаленного заказа модификация зависимых компонентов не нужна
        if (deliveryOrderDto.isOrderDeleted()) {
            return;
        }

        deliveryOrder.getGuests().clear();
        deliveryOrder.getGuests().addAll(setDeliveryOrderGuests(deliveryOrder, deliveryOrderDto.getDeliveryGuestItems()));
    }

    private void processDeliveryCombos(@NotNull DeliveryOrderDto deliveryOrderDto,
                                       @NotNull DeliveryOrder deliveryOrder) {
        // Combos are rebuilt even for an order marked deleted; items point at them only through
        // their combo id.
        deliveryOrder.getCombos().clear();
        deliveryOrder.getCombos().addAll(setDeliveryOrderCombos(deliveryOrder, deliveryOrderDto.getDeliveryComboItems()));
    }

    private void processAppliedManualConditions(@NotNull DeliveryOrderDto deliveryOrderDto,
                                                @NotNull DeliveryOrder deliveryOrder) {
        deliveryOrder.getAppliedManualConditions().clear();

        for (Guid conditionId : deliveryOrderDto.getAppliedManualConditions()) {
            deliveryOrder.getAppliedManualConditions().add(new AppliedManualCondition(conditionId));
        }
    }

    @NotNull
    private Collection<DeliveryOrderItem> setDeliveryOrderItems(@NotNull DeliveryOrder deliveryOrder,
                                                                @NotNull Iterable<DeliveryOrderItemDto> orderItemDtos) {
        Collection<DeliveryOrderItem> items = Lists.newArrayList();
        for (DeliveryOrderItemDto itemDto : orderItemDtos) {
            DeliveryOrderItem item = deliveryOrdersDao.getDeliveryOrderItem(itemDto.getId());

            Product product = entityManager.getStrict(Product.class, itemDto.getProduct().getProductId());
            if (item == null) {
                item = new DeliveryOrderItem(itemDto.getId(), deliveryOrder, itemDto.getPrice(),
                        itemDto.isPricePredefined(), itemDto.getAmount(), product, itemDto.getSum(),
                        createDeliveryOrderItemStatus(itemDto.getStatus()));
            } else {
                item.setDeliveryOrder(deliveryOrder);
                item.setPrice(itemDto.getPrice());
                item.setPricePredefined(itemDto.isPricePredefined());
                item.setAmount(itemDto.getAmount());
                item.setProduct(product);
                item.setSum(itemDto.getSum());
                item.setStatus(createDeliveryOrderItemStatus(itemDto.getStatus()));
            }
            item.setComment(itemDto.getComment());
            item.setSplitted(itemDto.isSplitted());
            item.setMainPiece(itemDto.isMainPiece());
            item.setOrderItemsAggregationId(itemDto.getOrderItemsAggregationId());
            item.setComboId(itemDto.getComboId());
            item.setComboGroupId(itemDto.getComboGroupId());
            if (itemDto.getSize() != null) {
                ProductSize size = entityManager.getStrict(ProductSize.class, itemDto.getSize().getId());
                item.setSize(size);
            }
            item.setDeleted(itemDto.isDeleted());
            if (itemDto.getDeletionMethod() != null) {
                item.setDeletionMethod(createDeletionMethod(itemDto.getDeletionMethod()));
            }
            item.getModifiers().clear();
            item.getModifiers().addAll(createDeliveryOrderItemModifiers(itemDto.getModifiers()));

            item.setGuestId(itemDto.getGuestId());

            if (itemDto.getWaiter() != null) {
                User waiter = entityManager.getStrict(User.class, itemDto.getWaiter().getId());
                item.setWaiter(waiter);
            } else {
                item.setWaiter(null);
            }

            items.add(item);
        }
        return items;
    }

    @NotNull
    private Collection<DeliveryOrderGuest> setDeliveryOrderGuests(@NotNull DeliveryOrder deliveryOrder,
                                                                  @NotNull Iterable<DeliveryOrderGuestDto> orderGuestDtos) {
        Collection<DeliveryOrderGuest> guests = Lists.newArrayList();
        for (DeliveryOrderGuestDto guestDto : orderGuestDtos) {
            DeliveryOrderGuest guest = deliveryOrdersDao.getDeliveryOrderGuest(guestDto.getId());

            if (guest == null) {
                guest = new DeliveryOrderGuest(guestDto.getId(), guestDto.getName(), deliveryOrder);
            } else {
                guest.setName(guestDto.getName());
                guest.setDeliveryOrder(deliveryOrder);
            }

            guests.add(guest);
        }
        return guests;
    }

    @NotNull
    private Collection<DeliveryOrderComboInfo> setDeliveryOrderCombos(@NotNull DeliveryOrder deliveryOrder,
                                                                      @NotNull Iterable<DeliveryOrderComboDto> orderComboDtos) {
        Collection<DeliveryOrderComboInfo> combos = Lists.newArrayList();
        for (DeliveryOrderComboDto comboDto : orderComboDtos) {
            DeliveryOrderComboInfo combo = deliveryOrdersDao.getDeliveryOrderCombo(comboDto.getId());

            if (combo == null) {
                combo = new DeliveryOrderComboInfo(comboDto.getId(), comboDto.getName(), comboDto.getAmount(), comboDto.getPrice(),
                        deliveryOrder, comboDto.getSourceId(), comboDto.getProgramId());
            }

            combo.setName(comboDto.getName());
            combo.setAmount(comboDto.getAmount());
            combo.setPrice(comboDto.getPrice());
            combo.setDeliveryOrder(deliveryOrder);
            combo.setSourceId(comboDto.getSourceId());

            combos.add(combo);
        }
        return combos;
    }

    /**
     * The removal type must exist, since getStrict is used; the comment is copied as sent.
     */
    private DeletionMethod createDeletionMethod(DeletionMethodDto deletionMethodDto) {
        RemovalType removalType = entityManager
                .getStrict(RemovalType.class, deletionMethodDto.getRemovalType().getId());

        return new DeletionMethod(
                deletionMethodDto.getComment(),
                removalType);
    }

    @NotNull
    private static DeliveryOrderItemStatus createDeliveryOrderItemStatus(@NotNull DeliveryOrderItemStatusDto statusDto) {
        switch (statusDto) {
            case ADDED:
                return DeliveryOrderItemStatus.ADDED;
            case COOKING_COMPLETED:
                return DeliveryOrderItemStatus.COOKING_COMPLETED;
            case COOKING_STARTED:
                return DeliveryOrderItemStatus.COOKING_STARTED;
            case PRINTED_NOT_COOKING:
                return DeliveryOrderItemStatus.PRINTED_NOT_COOKING;
            case SERVED:
                return DeliveryOrderItemStatus.SERVED;
            default:
                throw RestoException.format("unexpected status %s", statusDto);
        }
    }

    @NotNull
    private Collection<DeliveryOrderItemModifier>
    createDeliveryOrderItemModifiers(Iterable<DeliveryOrderItemModifierDto> dtoCollection) {
        Collection<DeliveryOrderItemModifier> itemModifiers = Lists.newArrayList();
        for (DeliveryOrderItemModifierDto modifierDto : dtoCollection) {
            Product product = entityManager.getStrict(Product.class, modifierDto.getProduct().getProductId());

            DeliveryOrderItemModifier modifier = new DeliveryOrderItemModifier(
                    modifierDto.getId(), modifierDto.getAmount(),
                    modifierDto.getPrice(), modifierDto.isPricePredefined(),
                    modifierDto.getSum(), product);

            modifier.setDeleted(modifierDto.isDeleted());
            if (modifierDto.getModifierGroup() != null) {
                ProductGroup productGroup = entityManager.getStrict(ProductGroup.class, modifierDto.getModifierGroup().getProductGroupId());
                modifier.setModifierGroup(productGroup);
            }
            if (modifierDto.getSize() != null) {
                ProductSize productSize = entityManager.getStrict(ProductSize.class, modifierDto.getSize().getId());
                modifier.setSize(productSize);
            }
            if (modifierDto.getDeletionMethod() != null) {
                modifier.setDeletionMethod(createDeletionMethod(modifierDto.getDeletionMethod()));
            }
            modifier.setCommon(modifierDto.isCommon());
            itemModifiers.add(modifier);
        }
        return itemModifiers;
    }

    /**
     * Copies the DTO's scalar fields and references into the entity. Most references are cleared
     * when absent from the DTO, but the customer, cancel cause and delivery operator are only
     * written when present. A missing order type throws a displayable error naming the delivery
     * number, so fixDeliveryOrderDto must have filled it for older terminals.
     */
    private void updateDeliveryOrder(@NotNull DeliveryOrder deliveryOrder, @NotNull DeliveryOrderDto deliveryOrderDto) {
        deliveryOrder.setSourceId(deliveryOrderDto.getSourceId());
        deliveryOrder.setMovedToDeliveryId(deliveryOrderDto.getMovedToDeliveryId());
        deliveryOrder.setMovedFromDeliveryId(deliveryOrderDto.getMovedFromDeliveryId());
        deliveryOrder.setAsap(deliveryOrderDto.isAsap());
        deliveryOrder.setMovedToTerminalGroupId(deliveryOrderDto.getMovedToTerminalGroupId());
        deliveryOrder.setMovedFromTerminalGroupId(deliveryOrderDto.getMovedFromTerminalGroupId());
        deliveryOrder.setOrderId(deliveryOrderDto.getOrderId());
        deliveryOrder.setAddress(createDeliveryAddress(deliveryOrderDto.getAddress()));
        deliveryOrder.setComment(deliveryOrderDto.getComment());

        ConceptionDto conceptionDto = deliveryOrderDto.getConception();
        if (conceptionDto != null) {
            deliveryOrder.setConception(entityManager.getStrict(Conception.class, conceptionDto.getId()));
        } else {
            deliveryOrder.setConception(null);
        }

        if (deliveryOrderDto.getMarketingSource() != null) {
            deliveryOrder.setMarketingSource(entityManager.getStrict(MarketingSource.class,
                    deliveryOrderDto.getMarketingSource().getId()));
        } else {
            deliveryOrder.setMarketingSource(null);
        }

        if (deliveryOrderDto.getOrderType() != null) {
            deliveryOrder.setOrderType(entityManager.getStrict(OrderType.class, deliveryOrderDto.getOrderType().getId()));
        } else {
            throw DisplayableException.error(RestoServerResources.OrderTypeWasNotSpecifiedForDeliveryFormat,
                    deliveryOrderDto.getDeliveryNumber());
        }

        if (deliveryOrderDto.getCustomer() != null) {
            Customer customer = customerDao.getCustomerById(deliveryOrderDto.getCustomer().getCustomerId());
            deliveryOrder.setCustomer(customer);
        }

        deliveryOrder.setDeliveryDate(deliveryOrderDto.getDeliveryDate());
        deliveryOrder.setDeliveryDateSelectedManuallyForExternalOrder(deliveryOrderDto.isDeliveryDateSelectedManuallyForExternalOrder());

        deliveryOrder.setSendTime(deliveryOrderDto.getSendTime());
        deliveryOrder.setCloseTime(deliveryOrderDto.getCloseTime());
        deliveryOrder.setActualTime(deliveryOrderDto.getActualTime());
        deliveryOrder.setCancelTime(deliveryOrderDto.getCancelTime());
        deliveryOrder.setBillTime(deliveryOrderDto.getBillTime());
        // The creation time is non-null here because correctDeliveryStatusTimes fills it from the
        // stored order or the current terminal time.
        deliveryOrder.setCreatedTime(Objects.requireNonNull(deliveryOrderDto.getCreatedTime()));
        deliveryOrder.setCookingFinishTime(deliveryOrderDto.getCookingFinishTime());
        deliveryOrder.setConfirmTime(deliveryOrderDto.getConfirmTime());
        deliveryOrder.setDeliveryDurationInMinutes(deliveryOrderDto.getDeliveryDurationInMinutes());
        deliveryOrder.setPrintTime(deliveryOrderDto.getPrintTime());
        deliveryOrder.setPackedTime(deliveryOrderDto.getPackedTime());
        deliveryOrder.setDeliveryNumber(deliveryOrderDto.getDeliveryNumber());

        deliveryOrder.setDeliveryStatus(createDeliveryStatus(deliveryOrderDto.getDeliveryStatus()));
        if (deliveryOrderDto.getDeliveryCancelCause() != null) {
            DeliveryCancelCause cancelCause = entityManager.getStrict(DeliveryCancelCause.class, deliveryOrderDto.getDeliveryCancelCause().getId());
            deliveryOrder.setDeliveryCancelCause(cancelCause);
            deliveryOrder.setDeliveryCancelComment(deliveryOrderDto.getDeliveryCancelComment());
        }
        if (deliveryOrderDto.getCourier() != null) {
            User courier = entityManager.getStrict(User.class, deliveryOrderDto.getCourier().getId());
            deliveryOrder.setCourier(courier);
        } else {
            deliveryOrder.setCourier(null);
        }

        if (deliveryOrderDto.getEcsData() != null) {
            deliveryOrder.setEcsData(createDeliveryExternalCourierServiceHolder(deliveryOrderDto.getEcsData()));
        } else {
            deliveryOrder.setEcsData(null);
        }

        deliveryOrder.setCourierSelectedManually(deliveryOrderDto.isCourierSelectedManually());

        if (deliveryOrderDto.getDeliveryOperator() != null) {
            User deliveryOperator = entityManager.getStrict(User.class, deliveryOrderDto.getDeliveryOperator().getId());
            deliveryOrder.setDeliveryOperator(deliveryOperator);
        }
        deliveryOrder.setEmailAddress(deliveryOrderDto.getEmailAddress());
        deliveryOrder.setOrderSum(deliveryOrderDto.getOrderSum());
        deliveryOrder.setPhoneNumber(deliveryOrderDto.getPhoneNumber());
        deliveryOrder.setPhoneExtension(deliveryOrderDto.getPhoneExtension());
        deliveryOrder.setCustomerName(deliveryOrderDto.getCustomerName());
        deliveryOrder.setSelfService(deliveryOrderDto.isSelfService());

        DeliveryProblemDto problem = deliveryOrderDto.getProblem();

        // For a deleted order the deletion notice is appended to the DTO's own problem object,
        // then stored together with the rest of the problem text.
        if (deliveryOrderDto.isOrderDeleted()) {
            problem.appendProblem(LocalizationUtil.getMessage(RestoServerResources.DeliveryOrderWasDeletedProblem));
        }

        // The problem text is cut to 1000 characters before storing; a null text stays null.
        deliveryOrder.setProblem(new DeliveryProblem(problem.getProblem() != null
                ? Util.truncateString(problem.getProblem(), 1000)
                : null, problem.hasProblem()));

        deliveryOrder.setPersonsCount(deliveryOrderDto.getPersonsCount());
        deliveryOrder.setSplitBetweenPersons(deliveryOrderDto.isSplitBetweenPersons());

        OrderLocationDto locationDto = deliveryOrderDto.getLocation();
        deliveryOrder.setLatitude(locationDto != null ? locationDto.getLatitude() : null);
        deliveryOrder.setLongitude(locationDto != null ? locationDto.getLongitude() : null);
        deliveryOrder.setZone(deliveryOrderDto.getZone());
        deliveryOrder.setIndexInCourierRoute(deliveryOrderDto.getIndexInCourierRoute());

        deliveryOrder.setCustomerAuthorizedInIikoBiz(deliveryOrderDto.isCustomerAuthorizedInIikoBiz());
        deliveryOrder.setOpinionComment(deliveryOrderDto.getOpinionComment());
        deliveryOrder.setAvgMark(deliveryOrderDto.getAvgMark());
        deliveryOrder.setAvgCourierMark(deliveryOrderDto.getAvgCourierMark());
        deliveryOrder.setAvgOperatorMark(deliveryOrderDto.getAvgOperatorMark());
        deliveryOrder.setAvgFoodMark(deliveryOrderDto.getAvgFoodMark());

        deliveryOrder.setPredictedCookingCompleteTime(deliveryOrderDto.getPredictedCookingCompleteTime());
        deliveryOrder.setPredictedDeliveryTime(deliveryOrderDto.getPredictedDeliveryTime());
        deliveryOrder.setEstimatedTimeOfArrival(deliveryOrderDto.getEstimatedTimeOfArrival());
        deliveryOrder.setLastDefaultTerminalDeliveryDurationInMinutes(deliveryOrderDto.getLastDefaultTerminalDeliveryDurationInMinutes());
        deliveryOrder.setLastVerifiedDeliveryRestrictionsHash(deliveryOrderDto.getLastVerifiedDeliveryRestrictionsHash());

        deliveryOrder.setIikoCard5Coupon(deliveryOrderDto.getIikoCard5Coupon());
        deliveryOrder.setReferrerId(deliveryOrderDto.getReferrerId());
        deliveryOrder.setCustomApiData(deliveryOrderDto.getCustomApiData());

        // Every save through this path clears the forced-close state, whatever it was before.
        deliveryOrder.setForceClosed(false);
        deliveryOrder.setForceCloseTime(null);
    }

    @NotNull
    public static DeliveryStatus createDeliveryStatus(@NotNull DeliveryStatusDto deliveryStatusDto) {
        switch (deliveryStatusDto) {
            case ON_WAY:
                return DeliveryStatus.ON_WAY;
            case WAITING:
                return DeliveryStatus.WAITING;
            case CANCELLED:
                return DeliveryStatus.CANCELLED;
            case CLOSED:
                return DeliveryStatus.CLOSED;
            case NEW:
                return DeliveryStatus.NEW;
            case DELIVERED:
                return DeliveryStatus.DELIVERED;
            case UNCONFIRMED:
                return DeliveryStatus.UNCONFIRMED;
            default:
                throw RestoException.format("unexpected status %s", deliveryStatusDto);
        }
    }

    @Nullable
    private DeliveryAddress createDeliveryAddress(@Nullable DeliveryAddressDto addressDto) {
        if (addressDto == null) {
            return null;
        }

        DeliveryAddress deliveryAddress = new DeliveryAddress();

        deliveryAddress.setLine1(addressDto.getLine1());
        deliveryAddress.setLine2(addressDto.getLine2());
        deliveryAddress.setAdditionalInfo(addressDto.getAdditionalInfo());
        deliveryAddress.setBuilding(addressDto.getBuilding());
        deliveryAddress.setFlat(addressDto.getFlat());
        deliveryAddress.setHouse(addressDto.getHouse());
        deliveryAddress.setEntrance(addressDto.getEntrance());
        deliveryAddress.setFloor(addressDto.getFloor());
        deliveryAddress.setDoorphone(addressDto.getDoorphone());
        deliveryAddress.setExternalCartographyId(addressDto.getExternalCartographyId());
        deliveryAddress.setIndex(addressDto.getIndex());

        if (addressDto.getStreet() != null) {
            Street street = streetDao.getStreetById(addressDto.getStreet().getStreetId());
            deliveryAddress.setStreet(street);
        }

        if (addressDto.getRegionId() != null) {
            Region region = entityManager.getStrict(Region.class, addressDto.getRegionId());
            deliveryAddress.setRegion(region);
        } else {
            deliveryAddress.setRegion(null);
        }

        return deliveryAddress;
    }

    @NotNull
    private static DeliveryExternalCourierServiceData createDeliveryExternalCourierServiceHolder(@NotNull DeliveryExternalCourierServiceDataDto externalCourierServiceHolderDto) {
        DeliveryExternalCourierServiceData externalCourierServiceHolder = new DeliveryExternalCourierServiceData();

        externalCourierServiceHolder.setServiceId(externalCourierServiceHolderDto.getServiceId());
        externalCourierServiceHolder.setServiceName(externalCourierServiceHolderDto.getServiceName());
        externalCourierServiceHolder.setCourierName(externalCourierServiceHolderDto.getCourierName());
        externalCourierServiceHolder.setCourierPhone(externalCourierServiceHolderDto.getCourierPhone());
        externalCourierServiceHolder.setCourierComment(externalCourierServiceHolderDto.getCourierComment());

        return externalCourierServiceHolder;
    }
}
