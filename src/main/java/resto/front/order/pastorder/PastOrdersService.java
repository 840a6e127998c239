/*
 * Implements the front-facing remote service that finds closed orders and rebuilds each one as a
 * PastOrder snapshot. Every search operation fetches OrderPaymentEvent records through SalesUtil
 * and passes them to the one-argument getPastOrdersImpl. That method first loads the other orders
 * that share a group order with the found ones and builds them without nesting. It then builds the
 * requested orders with a single batched lookup per data kind: close-session events, item sale
 * events split by deletion state, payment transactions, HRS card transactions and detailed VAT
 * invoices. All working state is local to one call, so calls share only the logger and the
 * lookback constant.
 */
package resto.front.order.pastorder;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.store.WithLocalTaxInfo;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.hrs.HrsCardTransaction;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.SalesUtil;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "pastOrders")
public class PastOrdersService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Default lookback, in months, used when a caller gives no minCloseTime. LocalDateTime.now()
     * reads the JVM default time zone, so a request with minCloseTime null searches from now minus
     * 3 months up to maxCloseTime.
     */
    private static final int SEARCH_MONTHS_COUNT =3;

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<PastOrder> getPastOrdersByNumber(
            @Arg("searchNumber") int searchNumber, @Arg("minCloseTime") @Nullable Date minCloseTime,
            @Arg("maxCloseTime") @Nullable Date maxCloseTime, @Arg("isNumberPartial") boolean isEndOfOrderNumber) {
        // The same searchNumber is passed as both the lower and the upper bound, so only one order
        // number is searched. The flag arrives under the wire name isNumberPartial and is passed
        // on unchanged. A null maxCloseTime is passed through as is.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByNumber(searchNumber, searchNumber,
                minCloseTime == null ? DateUtils.toDate(LocalDateTime.now().minusMonths(SEARCH_MONTHS_COUNT)) : minCloseTime, maxCloseTime,
                isEndOfOrderNumber);
        return getPastOrdersImpl(paymentEvents);
    }

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<PastOrder> getPastOrdersByExternalNumber(
            @Arg("searchNumber") String searchExternalNumber, @Arg("minCloseTime") @Nullable Date minCloseTime,
            @Arg("maxCloseTime") @Nullable Date maxCloseTime, @Arg("isNumberPartial") boolean isPartOfOrderNumber) {
        // The external number string and the partial-match flag go to SalesUtil unchanged. Only
        // the lower close-time bound gets the three-month default.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil
                .getOrderPaymentEventsByExternalNumber(searchExternalNumber,
                        minCloseTime == null ? DateUtils.toDate(LocalDateTime.now().minusMonths(SEARCH_MONTHS_COUNT)) : minCloseTime,
                        maxCloseTime, isPartOfOrderNumber);
        return getPastOrdersImpl(paymentEvents);
    }

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<PastOrder> getPastOrdersById(@Arg("orderId") @NotNull Guid orderId) {
        // Unlike the other searches, no close-time window is applied here, so the result depends
        // only on what SalesUtil returns for this id.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsById(orderId);
        return getPastOrdersImpl(paymentEvents);
    }

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<ItemSaleEvent> getItemSaleEventsById(@Arg("itemSaleEventId") @NotNull Guid itemSaleEventId) {
        // Returns the raw item sale events rather than PastOrder objects. No grouping, session
        // lookup or payment loading is done for this operation.
        return SalesUtil.getItemSaleEventsById(itemSaleEventId);
    }

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<PastOrder> getPastOrdersByCloseTimeInterval(
            @Arg("minCloseTime") @Nullable Date minCloseTime, @Arg("maxCloseTime") @Nullable Date
            maxCloseTime) {
        // The lower bound defaults to three months ago when it is null. The upper bound may stay
        // null.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByCloseTime(minCloseTime == null ?
                DateUtils.toDate(LocalDateTime.now().minusMonths(SEARCH_MONTHS_COUNT)) : minCloseTime, maxCloseTime);
        return getPastOrdersImpl(paymentEvents);
    }

    @NotNull
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<PastOrder> getPastOrdersByPaymentSum(
            @Arg("minSum") BigDecimal minSum,  @Arg("maxSum") BigDecimal maxSum,
            @Arg("minCloseTime") @Nullable Date minCloseTime,  @Arg("maxCloseTime") @Nullable Date maxCloseTime) {
        // minSum and maxSum reach SalesUtil without any check here, so handling of null or
        // reversed sums rests with that call.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByPaymentSum(minSum, maxSum,
                minCloseTime == null ? DateUtils.toDate(LocalDateTime.now().minusMonths(SEARCH_MONTHS_COUNT)) : minCloseTime, maxCloseTime);
        return getPastOrdersImpl(paymentEvents);
    }

    /**
     * Builds the result in two passes. The first pass builds the orders that share a group order
     * with the found ones but are not among them. The second pass builds the found orders and
     * attaches those siblings. The first pass passes a null map, so nesting never goes deeper than
     * one level.
     */
    private static Collection<PastOrder> getPastOrdersImpl(@NotNull Collection<OrderPaymentEvent> paymentEvents) {

        // Если в сеансе совместного заказа несколько обычных заказов, дополнительно загрузим все обычные заказы,
        // связанные с совместным заказом, и добавим их к соответствующим PastOrder-ам.
        Set<Guid> ordersIds = paymentEvents.stream().map(OrderPaymentEvent::getOrderId).collect(Collectors.toSet());
        // Only events whose group order has both an id and a number count as group members. An
        // event whose group order lacks a number gets no sibling lookup, even if the id is
        // present.
        Set<Guid> groupOrderIds = paymentEvents.stream()
                .filter(ope -> ope.getGroupOrder() != null && ope.getGroupOrder().getOrderId() != null &&
                        ope.getGroupOrder().getOrderNum() != null)
                .map(ope -> ope.getGroupOrder().getOrderId())
                .collect(Collectors.toSet());

        // Orders already in the request are dropped so that an order never appears both at top
        // level and inside its own group list. For example, if group G holds orders A, B and C and
        // the search found A and B, only C is built in the nested pass.
        Set<OrderPaymentEvent> groupPaymentEvents = SalesUtil.getOrderPaymentEventsByGroupOrderId(groupOrderIds).stream()
                .filter(ope -> !ordersIds.contains(ope.getOrderId()))
                .collect(Collectors.toSet());

        // Siblings are keyed by the id of their group order. A built order without group info
        // cannot be keyed, so it is discarded.
        Map<Guid, List<PastOrder>> groupPostOrdersByGroupOrderId =
                getPastOrdersImpl(groupPaymentEvents, null).stream()
                        .filter(pastOrder -> pastOrder.getGroupOrder() != null)
                        .collect(Collectors.groupingBy(pastOrder -> pastOrder.getGroupOrder().getOrderId()));

        return getPastOrdersImpl(paymentEvents, groupPostOrdersByGroupOrderId);
    }

    /**
     * Builds one PastOrder per payment event, in the iteration order of paymentEvents. The whole
     * call fails with RestoException if any event's cafe session has no close-session event or
     * that event has no open date. No partial result is returned in that case.
     */
    private static Collection<PastOrder> getPastOrdersImpl(@NotNull Collection<OrderPaymentEvent> paymentEvents,
                                                           @Nullable Map<Guid, List<PastOrder>> groupPostOrdersByGroupOrderId) {
        Collection<PastOrder> result = new ArrayList<>();

        Set<Guid> sessionsIds = new HashSet<>();
        Set<Guid> ordersIds = new HashSet<>();
        Map<Guid, Collection<ItemSaleEvent>> itemsNotDeletedByOrderId = new HashMap<>();
        Map<Guid, Collection<ItemSaleEvent>> itemsDeletedWithoutWriteoffByOrderId = new HashMap<>();
        Map<Guid, Collection<ItemSaleEvent>> itemsDeletedWithWriteoffByOrderId = new HashMap<>();
        // Every order gets three empty item lists up front. This lets the sorting step below
        // append with a plain get, and it means createPastOrder always receives non-null
        // collections, even for an order with no items. Repeated order ids are collapsed by the
        // sets, and the map entries are simply replaced with fresh empty lists.
        for (OrderPaymentEvent paymentEvent : paymentEvents) {
            sessionsIds.add(paymentEvent.getSessionId());
            ordersIds.add(paymentEvent.getOrderId());
            itemsNotDeletedByOrderId.put(paymentEvent.getOrderId(), new ArrayList<>());
            itemsDeletedWithoutWriteoffByOrderId.put(paymentEvent.getOrderId(), new ArrayList<>());
            itemsDeletedWithWriteoffByOrderId.put(paymentEvent.getOrderId(), new ArrayList<>());
        }

        CloseSessionEventsDao eventsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        Collection<CloseSessionEvent> closeSessionEvents = eventsDao.getBySessionIds(sessionsIds);
        // Guava's uniqueIndex throws IllegalArgumentException if two close events carry the same
        // session id. One close event per session is therefore required.
        Map<Guid, CloseSessionEvent> closeSessionEventsById = Maps.uniqueIndex(closeSessionEvents, CloseSessionEvent::getSessionId);

        DbSaleEventsDao saleEventsDao = RestoServiceLocator.get(DbSaleEventsDao.class);
        Collection<ItemSaleEvent> selectedItemSaleEventsForOrdersIds = saleEventsDao.getByOrderIds(ordersIds);
        // Indexed by entity id, so each item event can be found by the id that its modifiers refer
        // to through getSoldWithItem.
        Map<Guid, ItemSaleEvent> itemSaleEventsForAllDish = Maps.uniqueIndex(selectedItemSaleEventsForOrdersIds, Entity::getId);

        // An item counts as a main dish when it was not sold with another dish.
        // createPastOrderItem applies the same rule to set isMainDish.
        Predicate<ItemSaleEvent> isMainDish = item -> item.getSoldWithDish() == null;
        Map<Guid, ItemSaleEvent> itemSalesEventForMainDish = Maps.filterValues(itemSaleEventsForAllDish, isMainDish);
        // Each main dish goes into the list that matches its own deletion state. Its modifiers are
        // then appended right after it into the same list, whatever their own deletion state. Each
        // list therefore reads as a main dish followed by its modifiers. An event with a non-null
        // soldWithDish is added only when some main dish's id equals its soldWithItem.
        itemSalesEventForMainDish.entrySet().stream().forEach(itemForMainDish -> {
            Map<Guid, Collection<ItemSaleEvent>> targetCollection;
            switch (itemForMainDish.getValue().getDeletedWithWriteoff()) {
                case NOT_DELETED:
                    targetCollection = itemsNotDeletedByOrderId;
                    break;
                case DELETED_WITHOUT_WRITEOFF:
                    targetCollection = itemsDeletedWithoutWriteoffByOrderId;
                    break;
                case DELETED_WITH_WRITEOFF:
                    targetCollection = itemsDeletedWithWriteoffByOrderId;
                    break;
                // Any deletion state not listed above aborts the whole call rather than leaving
                // the item out.
                default:
                    throw new EnumNotImplementedException(itemForMainDish.getValue().getDeletedWithWriteoff());
            }

            // Uses the lists seeded in the first loop. The modifier search below scans every
            // loaded event once for each main dish.
            targetCollection.get(itemForMainDish.getValue().getOrderId()).add(itemForMainDish.getValue());
            Map<Guid, ItemSaleEvent> modifiersSalesEvent = Maps.filterValues(itemSaleEventsForAllDish,
                    input -> itemForMainDish.getKey().equals(input.getSoldWithItem()));

            for (Map.Entry<Guid, ItemSaleEvent> itemModifier : modifiersSalesEvent.entrySet()) {
                targetCollection.get(itemModifier.getValue().getOrderId()).add(itemModifier.getValue());
            }
        });

        Collection<? extends OrderPaymentTransaction> payments = SalesUtil.getOrderPaymentTransactionsByOrdersIds(ordersIds);
        // HashMultimap keeps a set per order id, so transactions that are equal by equals are
        // stored once, and their order is not kept. The sizing hints expect about one transaction
        // per order.
        Multimap<Guid, OrderPaymentTransaction> paymentTransactionsByOrderId = HashMultimap.create(payments.size(), 1);
        for (OrderPaymentTransaction paymentTransaction : payments) {
            paymentTransactionsByOrderId.put(paymentTransaction.getOrderId(), paymentTransaction);
        }

        // The order ids are handed to PropertyUtil.split1 in parts. Each part runs its own
        // criteria query, and the results come back as one list.
        List<HrsCardTransaction> cardTransactions = PropertyUtil.split1(ordersIds, part ->
                TypedCriteria.forClass(HrsCardTransaction.class)
                        .add(CardTransaction.ORDER_ID.isIn(part))
                        .list());
        // The map is keyed by order id despite its name. Guava's index returns an empty collection
        // for an order with no card transactions, never null.
        Multimap<Guid, HrsCardTransaction> hrsCardTransactionByEventId =
                Multimaps.index(cardTransactions, CardTransaction::getOrderId);

        // Only the order ids of detailed VAT invoices are kept. They serve as a membership set for
        // hasVatInvoice in createPastOrder.
        Set<Guid> orderIdsWithDetailedInvoices = PropertyUtil.split1(ordersIds, part ->
                TypedCriteria.forClass(DetailedVatInvoice.class)
                        .add(DetailedVatInvoice.ORDER_ID.isIn(part))
                        .list())
                .stream()
                .map(DetailedVatInvoice::getOrderId)
                .collect(Collectors.toSet());

        for (OrderPaymentEvent paymentEvent : paymentEvents) {
            CafeSessionProperties cafeSession = paymentEvent.getSession();

            // The close-session event is looked up by the session's id. Its open date becomes the
            // session open time on the PastOrder.
            CloseSessionEvent cafeSessionCloseEvent = closeSessionEventsById.get(cafeSession.getId());
            Date cafeSessionOpenedTime = cafeSessionCloseEvent != null ? cafeSessionCloseEvent.getOpenDate() : null;

            if (cafeSessionOpenedTime == null) {
                throw RestoException.format("Inconsistent data found: cafe session has no close session event.");
            }

            // These gets never return null. The item maps were seeded for every order id, and the
            // multimaps return empty collections for missing keys.
            Collection<ItemSaleEvent> itemSaleEventsNotDeleted = itemsNotDeletedByOrderId.get(paymentEvent.getOrderId());
            Collection<ItemSaleEvent> itemSaleEventsDeletedWithoutWriteoff =
                    itemsDeletedWithoutWriteoffByOrderId.get(paymentEvent.getOrderId());
            Collection<ItemSaleEvent> itemSaleEventsDeletedWithWriteoff =
                    itemsDeletedWithWriteoffByOrderId.get(paymentEvent.getOrderId());
            Collection<OrderPaymentTransaction> paymentTransactions =
                    paymentTransactionsByOrderId.get(paymentEvent.getOrderId());
            Collection<HrsCardTransaction> hrsCardTransactions =
                    hrsCardTransactionByEventId.get(paymentEvent.getOrderId());

            // Null in three cases: in the nested pass where the map is null, for an event with no
            // group order id, or when the group has no siblings outside the request.
            Collection<PastOrder> groupPastOrders = (groupPostOrdersByGroupOrderId != null && paymentEvent.getGroupOrder() != null &&
                    paymentEvent.getGroupOrder().getOrderId() != null) ?
                    groupPostOrdersByGroupOrderId.get(paymentEvent.getGroupOrder().getOrderId()) :
                    null;

            PastOrder pastOrder = createPastOrder(paymentEvent, itemSaleEventsNotDeleted,
                    itemSaleEventsDeletedWithoutWriteoff, itemSaleEventsDeletedWithWriteoff, paymentTransactions,
                    hrsCardTransactions, orderIdsWithDetailedInvoices, cafeSession.getNumber(),
                    cafeSession.getId(), cafeSessionOpenedTime, groupPastOrders);

            result.add(pastOrder);
        }

        return result;
    }

    @NotNull
    private static PastOrder createPastOrder(
            @NotNull OrderPaymentEvent paymentEvent,
            @NotNull Collection<ItemSaleEvent> itemSaleEventsNotDeleted,
            @NotNull Collection<ItemSaleEvent> itemSaleEventsDeletedWithoutWriteoff,
            @NotNull Collection<ItemSaleEvent> itemSaleEventsDeletedWithWriteoff,
            @NotNull Collection<OrderPaymentTransaction> paymentTransactions,
            @NotNull Collection<HrsCardTransaction> hrsTransactions,
            @NotNull Set<Guid> orderIdsWithDetailedInvoices, int cafeSessionNumber,
            Guid cafeSessionId, @NotNull Date cafeSessionOpenedTime,
            @Nullable Collection<PastOrder> groupPastOrders) {

        // Most fields are copied from the payment event one to one. Only the fields with a
        // fallback or a derivation are explained below.
        PastOrder result = new PastOrder(paymentEvent.getOrderId());
        result.setGroupOrder(PastOrderGroupInfo.from(paymentEvent.getGroupOrder()));
        result.setSourceOrder(PastOrderSourceInfo.from(paymentEvent.getSourceOrder()));
        result.setNumber(paymentEvent.getOrderNum());
        result.setExternalNumber(paymentEvent.getExternalNumber());
        result.setOpenTime(paymentEvent.getOpenTime());
        result.setCloseTime(paymentEvent.getCloseTime());
        result.setCashier(paymentEvent.getCashier());
        result.setWaiter(paymentEvent.getWaiter());
        result.setCashRegister(paymentEvent.getCashRegister());
        result.setCafeSessionNumber(cafeSessionNumber);
        result.setCafeSessionId(cafeSessionId);
        result.setPaymentEventId(paymentEvent.getId());
        result.setPriceCategoryId(paymentEvent.getPriceCategory() != null ?
                paymentEvent.getPriceCategory().getId() : null);
        result.setBanquet(paymentEvent.isBanquet());
        // When no precheque was printed, the close time stands in for the precheque time.
        result.setPrechequeTime(paymentEvent.getPrechequeTime() != null ? paymentEvent.getPrechequeTime() :
                paymentEvent.getCloseTime());
        result.setNumGuests(paymentEvent.getNumGuests());
        result.setDelivery(paymentEvent.isDelivery());
        result.setVatInvoiceId(paymentEvent.getVatInvoiceId());
        result.setComment(paymentEvent.getComment());
        result.setSumCash(paymentEvent.getSumCash());
        result.setSumCard(paymentEvent.getSumCard());
        result.setSumCredit(paymentEvent.getSumCredit());
        result.setSumPrepay(paymentEvent.getSumPrepay());
        result.setDiscount(paymentEvent.getDiscount());
        result.setCustomerIds(paymentEvent.getCustomerIds());
        result.setCafeSessionOpenTime(cafeSessionOpenedTime);
        result.setFiscalChequeNumbers(paymentEvent.getFiscalChequeNumbers());

        // The table number is stored on the event as text. Null becomes 0, "12" becomes 12, and a
        // non-numeric value such as "A5" also becomes 0, with a trace log entry that includes the
        // exception.
        int tableNumber;
        try {
            tableNumber = paymentEvent.getTableNum() == null ? 0 : Integer.parseInt(paymentEvent.getTableNum());
        } catch (NumberFormatException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("tableNum is not a number: %s of %s", paymentEvent.getTableNum(),
                        paymentEvent), e);
            }
            tableNumber = 0;
        }
        result.setTableNumber(tableNumber);
        result.setRestaurantSection(paymentEvent.getRestaurantSection());
        result.setOrderType(paymentEvent.getOrderType());
        // Either source marks an invoice. One is a VAT invoice id on the payment event itself; the
        // other is a detailed VAT invoice found for this order id.
        result.setHasVatInvoice(paymentEvent.getVatInvoiceId() != null ||
            orderIdsWithDetailedInvoices.contains(paymentEvent.getOrderId()));
        result.setStorned(paymentEvent.isStorned());
        result.setDeleted(paymentEvent.isOrderDeleted());
        result.setWriteoffReason(paymentEvent.getWriteoffReason());
        result.setPublicExternalData(paymentEvent.getPublicExternalData());
        result.setOriginName(paymentEvent.getOriginName());

        // Items are added in the order built by the sorting step, so each main dish comes before
        // its modifiers within each of the three lists.
        for (ItemSaleEvent itemSaleEvent : itemSaleEventsNotDeleted) {
            result.addItem(createPastOrderItem(itemSaleEvent));
        }

        for (ItemSaleEvent itemSaleEvent : itemSaleEventsDeletedWithoutWriteoff) {
            result.addDeletedWithoutWriteoff(createPastOrderItem(itemSaleEvent));
        }

        for (ItemSaleEvent itemSaleEvent : itemSaleEventsDeletedWithWriteoff) {
            result.addDeletedWithWriteoff(createPastOrderItem(itemSaleEvent));
        }

        for (OrderPaymentTransaction paymentTransaction : paymentTransactions) {
            result.addPayment(createPastOrderPayment(paymentTransaction));
        }

        for (HrsCardTransaction cardTransaction : hrsTransactions) {
            result.addHrsTransaction(createPastOrderHrsTransaction(cardTransaction));
        }

        // Siblings are appended to the list that getGroupPastOrders returns, so the group list on
        // the PastOrder is filled in place here.
        if (groupPastOrders != null) {
            result.getGroupPastOrders().addAll(groupPastOrders);
        }

        return result;
    }

    /**
     * Maps one accounting payment transaction field by field. No amounts are converted or checked
     * here.
     */
    @NotNull
    private static PastOrderPayment createPastOrderPayment(@NotNull OrderPaymentTransaction paymentTransaction) {

        PastOrderPayment result = new PastOrderPayment();
        result.setPaymentType(paymentTransaction.getPaymentType());
        result.setSum(paymentTransaction.getSum());
        result.setTransactionType(paymentTransaction.getType());
        result.setIsFiscal(paymentTransaction.getIsFiscal());
        result.setAccountFrom(paymentTransaction.getAccountFrom());
        result.setAccountTo(paymentTransaction.getAccountTo());
        result.setCounteragentTo(paymentTransaction.getCounteragentTo());
        result.setCounteragentFrom(paymentTransaction.getCounteragentFrom());
        result.setCashier(paymentTransaction.getCashier());
        result.setAuth(paymentTransaction.getAuth());

        return result;
    }

    /**
     * Builds an item snapshot. setSum receives both the dish sum and its discount sum, and setVat
     * receives both the percent and the amount. The tax category id stays unset when the event has
     * no tax category. WithLocalTaxInfo.copySecondToFirst runs after all other fields are set.
     */
    @NotNull
    private static PastOrderItem createPastOrderItem(@NotNull ItemSaleEvent itemSaleEvent) {

        PastOrderItem result = new PastOrderItem();
        result.setId(itemSaleEvent.getId());
        result.setSourceEventId(itemSaleEvent.getSourceEventId());
        result.setProduct(itemSaleEvent.getDishInfo());
        result.setProductSize(itemSaleEvent.getDishSize());
        result.setAmount(itemSaleEvent.getDishAmount());
        result.setPayableAmount(itemSaleEvent.getPayableAmount());
        result.setPrice(itemSaleEvent.getDishPrice());
        result.setSum(itemSaleEvent.getDishSum(), itemSaleEvent.getDishDiscountSum());
        boolean isMainDish = itemSaleEvent.getSoldWithDish() == null;
        result.setIsMainDish(isMainDish);
        result.setVat(itemSaleEvent.getNdsPercent(), itemSaleEvent.getNdsSum());
        result.setOpenTime(itemSaleEvent.getOpenTime());
        result.setPrintTime(itemSaleEvent.getPrintTime());
        result.setDeliverTime(itemSaleEvent.getDeliverTime());
        result.setDiscountSums(itemSaleEvent.getDiscountSums());
        result.setNdsSumFiscal(itemSaleEvent.getNdsSumFiscal());
        if (itemSaleEvent.getTaxCategory() != null) {
            result.setTaxCategoryId(itemSaleEvent.getTaxCategory().getId());
        }
        result.setCookingPlace(itemSaleEvent.getCookingPlace());
        WithLocalTaxInfo.copySecondToFirst(result, itemSaleEvent, false);

        return result;
    }

    /**
     * Only the guest name, the guest's HRS identifier and the room number are kept from the card
     * transaction.
     */
    @NotNull
    private static PastOrderHrsTransaction createPastOrderHrsTransaction(@NotNull HrsCardTransaction cardTransaction) {
        PastOrderHrsTransaction result = new PastOrderHrsTransaction(cardTransaction.getGuestName(),
                cardTransaction.getGuestHrsIdentifier(), cardTransaction.getRoomNumber());

        return result;
    }
}
