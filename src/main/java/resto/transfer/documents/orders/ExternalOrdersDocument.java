/*
 * Builds export documents of order data, one per cash session whose close event matches the
 * filter, each filled with sale, write-off, service-fee, payment and discount items. getByFilter
 * first turns the close-session events into empty documents keyed by session id. It then loads the
 * not-deleted order payment events and fills those shared documents in this order: write-off
 * payment items, item sales, payment transactions, then discounts and increases. Every item query
 * rebuilds the same session and order subqueries from the filter, so all of them cover the same
 * sessions. Finally the items of each document are sorted by order number and then by item type.
 */
package resto.transfer.documents.orders;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.ProductType;
import resto.back.store.dao.LoadedProductsDao;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.TypedCriteria;
import resto.event.UserActionEvent;
import resto.front.ServiceFee;
import resto.front.User;
import resto.front.order.MultiDiscount;
import resto.front.order.OrderIncrease;
import resto.front.order.OrderSumCorrection;
import resto.front.order.RemovalType;
import resto.front.order.discount.Discount;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.transfer.documents.DocumentExportFilter;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentItem;
import resto.transfer.documents.ExternalDocumentType;
import resto.transfer.documents.ExternalProductItem;
import resto.transfer.documents.ExternalProfitTaking;
import resto.utils.DateInfo;
import resto.utils.math.Decimal;

/**
 * Holds the export header plus the session, cash register, legal-entity and department details.
 * The item list comes from ExternalDocument and is filled only by the static loaders below.
 */
@DataClass
public class ExternalOrdersDocument extends ExternalDocument {

    /**
     * Wraps the legacy CloseSessionEvent.DEPARTMENT property so createSessionsCriteria can
     * restrict close events to a set of departments with isIn.
     */
    private static final PropertyValuesAllowedRaw<DepartmentEntity> CSE_DEPARTMENT =
            PropertyValuesAllowedRaw.ofLegacy(CloseSessionEvent.DEPARTMENT);

    /**
     * This and the other session and cash-register fields are set only by toExternalHeader, not by
     * the constructor, so a document built with the public constructor alone keeps 0 and null
     * here.
     */
    private int sessionNumber;

    @DefaultNull
    private Integer sessionFiscalNumber;

    private int cashRegisterNumber;

    @DefaultNull
    private String cashRegisterSerialNumber;

    /**
     * The legal-entity name and INN stay null when no department is given or when the department's
     * hierarchy has no legal entity.
     */
    private String jurPersonINN;

    private String jurPersonName;

    private String departmentId;

    private String departmentName;

    /**
     * Casts both items to ExternalOrderDocumentItem, so every item added to these documents must
     * be of that class. Example: (order 5, type id 2) sorts after (order 3, type id 7), and two
     * items of order 3 are then ordered by their type ids.
     */
    private static final Comparator<ExternalDocumentItem> ITEMS_COMPARATOR =
            (d1, d2) -> {
                ExternalOrderDocumentItem i1 = (ExternalOrderDocumentItem) d1;
                ExternalOrderDocumentItem i2 = (ExternalOrderDocumentItem) d2;
                // сначала по номеру заказа, затем по типу позиции
                int result = Integer.valueOf(i1.getOrderNumber()).compareTo(Integer.valueOf(i2.getOrderNumber()));
                if (result != 0) {
                    return result;
                }
                return Integer.valueOf(i1.getType().getId()).compareTo(i2.getType().getId());
            };

    protected ExternalOrdersDocument() {
    }

    /**
     * The header takes the close event's date and a number generated from its department, date and
     * session number. The flag passed fourth is true only when the close event has a close date.
     */
    public ExternalOrdersDocument(DepartmentEntity departmentEntity, CloseSessionEvent closeEvent) {
        super(ExternalDocumentType.SESSION_ORDERS,
                new ExternalDocument.Header(closeEvent.getDate(),
                generateDocNumber(closeEvent.getDepartment(), DateInfo.of(closeEvent.getDate()), closeEvent.getSessionNumber()),
                false, closeEvent.getCloseDate() != null, closeEvent.getSessionId(), closeEvent.getConception()));

        // With a null department the department and legal-entity fields stay null.
        // toExternalHeader passes null only in chain editions.
        if (departmentEntity != null) {
            departmentId = departmentEntity.getDepartmentId();
            departmentName = departmentEntity.getName();
            JurPerson jurPerson = CorporatedHierarchy.newInstanceFor(departmentEntity).getJurPerson();
            if (jurPerson != null) {
                jurPersonName = jurPerson.getName();
                jurPersonINN = jurPerson.getInn();
            }
        }
    }

    /**
     * Returns one document for every matching session, including sessions with no orders, which
     * stay empty. Every later step finds documents through sessionToId, so it must be complete
     * before any items are added.
     */
    @NotNull
    public static List<ExternalOrdersDocument> getByFilter(@NotNull DocumentExportFilter filter) {

        List<CloseSessionEvent> closeEvents = loadSessions(createSessionsCriteria(filter));

        Map<Guid, ExternalOrdersDocument> sessionToId = Maps.newHashMap();

        for (CloseSessionEvent event : closeEvents) {
            sessionToId.put(event.getSessionId(), toExternalHeader(event));
        }

        // Uses the same session filter as above, so only orders from the selected sessions are
        // loaded.
        List<OrderPaymentEvent> orderEvents = getNotDeletedOrders(createNotDeletedOrdersCriteria(filter));
        Map<Guid, OrderPaymentEvent> ordersWithConfigurablePayment = Maps.newHashMap();
        Map<Guid, OrderPaymentEvent> orderToId = Maps.newHashMap();

        // Every order goes into orderToId for the later loaders. A plain write-off type, or a
        // configurable type whose base type is a write-off type, gets a write-off payment item at
        // once. Any other configurable type is recorded so loadPayments reports the order's
        // payments under that configurable type. Orders with any other payment type get nothing
        // here.
        for (OrderPaymentEvent orderEvent : orderEvents) {
            orderToId.put(orderEvent.getOrderId(), orderEvent);

            if (orderEvent.getWriteoffPaymentType() instanceof WriteoffPaymentType) {
                addWriteoffPaymentItem(orderEvent, orderEvent.getWriteoffPaymentType(), sessionToId);
            } else if (orderEvent.getWriteoffPaymentType() instanceof ConfigurablePaymentType) {
                ConfigurablePaymentType type = (ConfigurablePaymentType) orderEvent.getWriteoffPaymentType();
                if (type.getBasePaymentType() instanceof WriteoffPaymentType) {
                    // The configurable type itself is passed, not its base write-off type.
                    addWriteoffPaymentItem(orderEvent, orderEvent.getWriteoffPaymentType(), sessionToId);
                } else {
                    ordersWithConfigurablePayment.put(orderEvent.getOrderId(), orderEvent);
                }
            }
        }

        // Needs orderToId to be filled by the loop above. Both this call and the next one throw if
        // a row refers to an order that is not in that map.
        loadOrderItems(filter, sessionToId, orderToId);

        loadPayments(filter, sessionToId, orderToId, ordersWithConfigurablePayment);

        // Runs on all loaded orders. Unlike the two loaders above, it does not skip storned
        // orders.
        addDiscounts(orderEvents, sessionToId);

        // Sorting last makes the final order independent of the order in which the loaders added
        // their items.
        sessionToId.forEach((key, value) -> value.items.sort(ITEMS_COMPARATOR));

        // The list follows the HashMap's iteration order, not session order or date order.
        return new ArrayList<>(sessionToId.values());
    }
    /**
     * Selects not-deleted payment events whose session id is among the sessions selected by the
     * filter. A new session criteria is built here because setProjection changes the
     * DetachedCriteria it is called on.
     */
    @NotNull
    private static DetachedCriteria createNotDeletedOrdersCriteria(@NotNull DocumentExportFilter filter) {
        return DetachedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.CRITERION_NOT_DELETED)
                .add(Subqueries.propertyIn(OrderPaymentEvent.SESSION_ID.getName(), createSessionsCriteria(filter)
                        .setProjection(UserActionEvent.SESSION_ID.value())));
    }

    /**
     * Raw Hibernate list, treated as OrderPaymentEvent because the criteria targets that class.
     */
    private static List<OrderPaymentEvent> getNotDeletedOrders(@NotNull DetachedCriteria notDeletedOrdersCriteria) {
        return notDeletedOrdersCriteria.getExecutableCriteria(HibernateSession.get()).list();
    }


    /**
     * Expects the order's session to be in the map. If it is not, document is null and addItem
     * throws a NullPointerException.
     */
    private static void addWriteoffPaymentItem(OrderPaymentEvent orderEvent, PaymentType paymentType, Map<Guid, ExternalOrdersDocument> sessionToId) {
        ExternalOrderDocumentItem item = ExternalOrderDocumentItem.toWriteoffPaymentItem(orderEvent, paymentType);
        ExternalOrdersDocument document = sessionToId.get(orderEvent.getSessionId());
        document.addItem(item);
    }

    /**
     * Reads payment transactions column by column for the filtered sessions and not-deleted
     * orders, and adds one payment item per transaction that is kept.
     */
    private static void loadPayments(DocumentExportFilter filter, Map<Guid,
            ExternalOrdersDocument> sessionToId, Map<Guid, OrderPaymentEvent> orderToId,
                                     Map<Guid, OrderPaymentEvent> ordersWithConfigurablePayment) {

        DetachedCriteria sessionsCriteria = createSessionsCriteria(filter)
                .setProjection(CloseSessionEvent.SESSION_ID.value());
        DetachedCriteria ordersCriteria = createNotDeletedOrdersCriteria(filter).setProjection(OrderPaymentEvent.ORDER_ID.value());

        Criteria criteria = HibernateSession.get()
                .createCriteria(OrderPaymentTransaction.class)
                .add(Subqueries.propertyIn(OrderPaymentTransaction.SESSION_ID.getName(), sessionsCriteria))
                .add(Subqueries.propertyIn(OrderPaymentTransaction.ORDER_ID.getName(), ordersCriteria));
        // исключаем проводки закрытых предоплат, их возвратов и чаевых

        criteria.add(OrderPaymentTransaction.TYPE.isNotIn(
                TransactionType.PREPAY_CLOSED,
                TransactionType.PREPAY_CLOSED_RETURN,
                TransactionType.TIPS));

        // The same typed values used here are the keys for reading each CriteriaResult row below,
        // so a column read in the loop must be appended here first.
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(OrderPaymentTransaction.ID.typedValue());
        builder.append(OrderPaymentTransaction.SESSION_ID.typedValue());
        builder.append(OrderPaymentTransaction.ORDER_ID.typedValue());
        builder.append(OrderPaymentTransaction.SUM.typedValue());
        builder.append(OrderPaymentTransaction.PAYMENT_TYPE.typedValue());
        builder.append(OrderPaymentTransaction.TYPE.typedValue());
        // The counterparty of the transaction's target is read so
        // ExternalProfitTaking.getUserToFromTransaction can work out userTo.
        builder.append(OrderPaymentTransaction.TO.getCounteragent().typedValue());
        builder.append(CardOrderTransaction.CARD_TYPE_NAME.typedValue());

        for (CriteriaResult criteriaResult : builder.buildAndList(criteria)) {

            Guid transactionId = criteriaResult.get(OrderPaymentTransaction.ID.typedValue());
            Guid sessionId = criteriaResult.get(OrderPaymentTransaction.SESSION_ID.typedValue());
            Guid orderId = criteriaResult.get(OrderPaymentTransaction.ORDER_ID.typedValue());

            TransactionType transactionType = criteriaResult.get(OrderPaymentTransaction.TYPE.typedValue());

            // Transactions of orders outside orderToId are expected only for prepayments and their
            // returns. These are skipped, and any other type stops the whole export with an
            // exception.
            OrderPaymentEvent orderPaymentEvent = orderToId.get(orderId);

            if (orderPaymentEvent == null) {
                if (transactionType == TransactionType.PREPAY || transactionType == TransactionType.PREPAY_RETURN)
                    continue;
                throw RestoException.format("Failed find orderPaymentEvent for order: %s, transaction: %s.", orderId, transactionId);
            }

            User userTo = ExternalProfitTaking.getUserToFromTransaction(criteriaResult, transactionType);

            // The session check runs before the storno check, so a storned order whose session is
            // missing still throws.
            ExternalOrdersDocument document = sessionToId.get(sessionId);
            if (document == null) {
                throw RestoException.format("Failed find session for order: %s, transaction %s.", orderId, transactionId);
            }
            if (orderPaymentEvent.isStorned()) {
                continue;
            }

            Decimal sum = criteriaResult.get(OrderPaymentTransaction.SUM.typedValue());

            PaymentType paymentType;
            // For orders recorded with a non-write-off configurable type, the order's own type
            // replaces the type stored on each of its transactions.
            OrderPaymentEvent orderWithConfigurablePayment = ordersWithConfigurablePayment.get(orderId);
            if (orderWithConfigurablePayment != null) {
                paymentType = orderWithConfigurablePayment.getWriteoffPaymentType();
            } else {
                paymentType = criteriaResult.get(OrderPaymentTransaction.PAYMENT_TYPE.typedValue());
            }

            // A missing payment type or sum aborts the export with a message shown to the user
            // that names the order.
            if (paymentType == null) {
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnknownTypeOfPayment), orderId));
            }

            if (sum == null) {
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.Zero_sumPayment), orderId));
            }

            // The card type name is passed on as read, null included, for every transaction type.
            String cardTypeName = criteriaResult.get(CardOrderTransaction.CARD_TYPE_NAME.typedValue());

            ExternalOrderDocumentItem paymentItem = ExternalOrderDocumentItem.toPaymentItem(orderPaymentEvent, paymentType, sum.toBigDecimal(), userTo, cardTypeName);
            document.addItem(paymentItem);
        }
    }

    /**
     * Adds one item per item-sale row, skipping storned orders. A row is either a dish write-off,
     * a service-fee line or a dish sale.
     */
    private static void loadOrderItems(DocumentExportFilter filter, Map<Guid, ExternalOrdersDocument> idToSessions, Map<Guid, OrderPaymentEvent> idToOrders) {

        DetachedCriteria sessionsCriteria = createSessionsCriteria(filter)
                .setProjection(CloseSessionEvent.SESSION_ID.value());
        DetachedCriteria ordersCriteria = createNotDeletedOrdersCriteria(filter).setProjection(OrderPaymentEvent.ORDER_ID.value());

        // Keeps sales that are not deleted plus deleted sales that came with a write-off. The
        // latter carry a removal type and take the write-off branch below.
        TypedCriteria<ItemSaleEvent> dishCriteria = TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                .add(Subqueries.propertyIn(ItemSaleEvent.ORDER_ID.getName(), ordersCriteria))
                .add(Subqueries.propertyIn(ItemSaleEvent.SESSION_ID.getName(), sessionsCriteria));

        ProjectionBuilder builder = new ProjectionBuilder();

        builder.append(ItemSaleEvent.SESSION_ID.typedValue());
        builder.append(ItemSaleEvent.ORDER_ID.typedValue());
        builder.append(ItemSaleEvent.DISH_INFO.typedValue());
        builder.append(ItemSaleEvent.DISH_PRICE.typedValue());
        builder.append(ItemSaleEvent.DISH_AMOUNT.typedValue());
        builder.append(ItemSaleEvent.DISH_DISCOUNT_SUM.typedValue());
        builder.append(ItemSaleEvent.DISH_SUM.typedValue());
        builder.append(ItemSaleEvent.NDS.typedValue());
        builder.append(ItemSaleEvent.NDS_SUM.typedValue());
        builder.append(ItemSaleEvent.NDS_ENABLED.typedValue());
        builder.append(ItemSaleEvent.REMOVAL_TYPE.typedValue());
        builder.append(ItemSaleEvent.SOLD_WITH_DISH.typedValue());

        for (CriteriaResult criteriaResult : builder.buildAndList(dishCriteria.getCriteria())) {
            Guid sessionId = criteriaResult.get(ItemSaleEvent.SESSION_ID.typedValue());
            Guid orderId = criteriaResult.get(ItemSaleEvent.ORDER_ID.typedValue());

            OrderPaymentEvent orderPaymentEvent = idToOrders.get(orderId);
            if (orderPaymentEvent == null) {
                throw RestoException.format("Failed find orderPaymentEvent for order: %s", orderId);
            }
            if (orderPaymentEvent.isStorned()) {
                continue;
            }

            ExternalOrdersDocument document = idToSessions.get(sessionId);
            if (document == null) {
                throw RestoException.format("Failed find session for order: %s", orderId);
            }

            // A removal type marks a write-off. That item carries only the dish, its companion
            // product, price and amount, with no sums or VAT, and the dish is not checked for null
            // here.
            RemovalType removalType = criteriaResult.get(ItemSaleEvent.REMOVAL_TYPE.typedValue());
            if (removalType != null) {
                ExternalOrderDocumentItem writoffItem = ExternalOrderDocumentItem.toDishWriteoffItem(orderPaymentEvent, removalType);

                resto.back.store.Product dish = criteriaResult.get(ItemSaleEvent.DISH_INFO.typedValue());
                writoffItem.setDish(ExternalProductItem.toExternal(dish));
                resto.back.store.Product soldWithDish = criteriaResult.get(ItemSaleEvent.SOLD_WITH_DISH.typedValue());
                writoffItem.setSoldWithDish(ExternalProductItem.toExternal(soldWithDish));

                writoffItem.setDishPrice(criteriaResult.get(ItemSaleEvent.DISH_PRICE.typedValue()));
                writoffItem.setDishAmount(criteriaResult.get(ItemSaleEvent.DISH_AMOUNT.typedValue()));

                document.addItem(writoffItem);
            } else {

                // A sale row without a dish stops the export. The message, which includes the row,
                // is built only when that happens.
                resto.back.store.Product dish = Objects.requireNonNull(criteriaResult.get(ItemSaleEvent.DISH_INFO.typedValue()),
                        () -> String.format("Dish not found in %s", criteriaResult));

                ProductType productType = dish.getType();
                ExternalOrderDocumentItem orderItem;

                ServiceFee serviceFee;
                // A service product counts as a fee only when LoadedProductsDao returns a fee for
                // it. Otherwise it falls through to the ordinary sale branch like any dish.
                if (ProductType.SERVICE == productType &&
                        (serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(dish)) != null) {
                    orderItem = ExternalOrderDocumentItem.toServiceFeeItem(orderPaymentEvent);
                    // A fee item carries only the sum after discount and the fee strategy's export
                    // code and localized name.
                    orderItem.setDishSumAfterDiscount(criteriaResult.get(ItemSaleEvent.DISH_DISCOUNT_SUM.typedValue()));
                    orderItem.setServiceFeeId(String.valueOf(serviceFee.getStrategy().getExportCode()));
                    orderItem.setServiceFeeName(LocalizationUtil.getEnumName(serviceFee.getStrategy()));
                } else {
                    orderItem = ExternalOrderDocumentItem.toDishSaleItem(orderPaymentEvent);
                    orderItem.setDish(ExternalProductItem.toExternal(dish));
                    resto.back.store.Product soldWithDish = criteriaResult.get(ItemSaleEvent.SOLD_WITH_DISH.typedValue());
                    orderItem.setSoldWithDish(ExternalProductItem.toExternal(soldWithDish));
                    orderItem.setDishPrice(criteriaResult.get(ItemSaleEvent.DISH_PRICE.typedValue()));
                    orderItem.setDishAmount(criteriaResult.get(ItemSaleEvent.DISH_AMOUNT.typedValue()));
                    orderItem.setDishSumAfterDiscount(criteriaResult.get(ItemSaleEvent.DISH_DISCOUNT_SUM.typedValue()));

                    // The discount is the full sum minus the sum after discount, so 500 before and
                    // 450 after gives 50. If the full sum is null no discount is set. When it is
                    // present, the sum after discount must be non-null for subtract to succeed.
                    BigDecimal dishSum = criteriaResult.get(ItemSaleEvent.DISH_SUM.typedValue());

                    if (dishSum != null) {
                        orderItem.setDishDiscount(dishSum.subtract(orderItem.getDishSumAfterDiscount()));
                    }

                    orderItem.setSoldWishNds(criteriaResult.get(ItemSaleEvent.NDS.typedValue()));
                    orderItem.setNdsSum(criteriaResult.get(ItemSaleEvent.NDS_SUM.typedValue()));
                }
                document.addItem(orderItem);
            }
        }
    }

    /**
     * Always limits close events by the filter's date range. Unclosed sessions are included only
     * when the filter asks for them. Departments are filtered only in chain editions and only when
     * the filter gives a set, so a non-chain edition ignores the department filter.
     */
    private static DetachedCriteria createSessionsCriteria(@NotNull DocumentExportFilter filter) {
        DetachedCriteria criteria = DetachedCriteria.forClass(CloseSessionEvent.class)
                .add(filter.getDateCriterion(CloseSessionEvent.DATE));

        if (!filter.isIncludeUnprocessed()) {
            criteria.add(CloseSessionEvent.CLOSE_DATE.isNotNull());
        }

        Set<DepartmentEntity> filterDepartments = filter.getDepartmentsFilterIncludingStores();
        if (EditionManager.INSTANCE.current().isChain() && filterDepartments != null) {
            criteria.add(CSE_DEPARTMENT.isIn(filterDepartments));
        }
        return criteria;
    }

    /**
     * Raw Hibernate list, treated as CloseSessionEvent because the criteria targets that class.
     */
    private static List<CloseSessionEvent> loadSessions(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(HibernateSession.get()).list();
    }

    /**
     * Adds an item for each discount of each order, with every entry of a MultiDiscount as its own
     * item, and then one for the increase. A session missing from the map leads to a
     * NullPointerException in addOrderSumCorrection.
     */
    private static void addDiscounts(List<OrderPaymentEvent> orderEvents, Map<Guid, ExternalOrdersDocument> sessionToId) {
        for (OrderPaymentEvent orderEvent : orderEvents) {
            ExternalOrdersDocument document = sessionToId.get(orderEvent.getSessionId());

            // Every correction is worked out from this same order sum, not from what is left after
            // earlier corrections. If Discount.apply(1000, 10) gives 900, two 10% entries each
            // give 100.
            BigDecimal orderSum = orderEvent.getOrderSum();

            OrderSumCorrection discount = orderEvent.getDiscount();
            if (discount instanceof MultiDiscount) {
                MultiDiscount multiDiscount = (MultiDiscount) discount;
                for (OrderSumCorrection correction : multiDiscount.getDiscounts()) {
                    addOrderSumCorrection(correction, orderEvent, document, orderSum);
                }
            } else if (discount != null) {
                addOrderSumCorrection(discount, orderEvent, document, orderSum);
            }

            if (orderEvent.getIncrease() != null) {
                addOrderSumCorrection(orderEvent.getIncrease(), orderEvent, document, orderSum);
            }
        }
    }

    /**
     * The item sum is the order sum minus the corrected sum. For an increase, if
     * OrderIncrease.apply(1000, 5) gives 1050, the item sum is -50, so increases come out
     * negative.
     */
    private static void addOrderSumCorrection(OrderSumCorrection discount, OrderPaymentEvent orderEvent, ExternalOrdersDocument document, BigDecimal orderSum) {
        BigDecimal discountSum;
        if (discount instanceof OrderIncrease) {
            discountSum = orderSum.subtract(OrderIncrease.apply(orderSum, discount.getPercent()));
        } else {
            discountSum = orderSum.subtract(Discount.apply(orderSum, discount.getPercent()));
        }
        ExternalOrderDocumentItem discountItem = ExternalOrderDocumentItem.toDiscountItem(orderEvent, discount, discountSum);
        document.addItem(discountItem);
    }

    /**
     * Builds the empty document for one session and copies its session and cash-register numbers,
     * which the constructor does not set.
     */
    private static ExternalOrdersDocument toExternalHeader(CloseSessionEvent closeEvent) {
        DepartmentEntity department = closeEvent.getDepartment();

        // Outside chain editions a close event with no department falls back to the department
        // from ReplicationDao. In chain editions a null department stays null.
        if (department == null && !EditionManager.INSTANCE.current().isChain()) {
            department = RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment();
        }

        ExternalOrdersDocument document = new ExternalOrdersDocument(department, closeEvent);

        document.sessionNumber = closeEvent.getSessionNumber();
        document.sessionFiscalNumber = closeEvent.getFiscalNumber();
        document.cashRegisterNumber = closeEvent.getCashRegNumber();
        document.cashRegisterSerialNumber = closeEvent.getCashRegSerial();

        return document;
    }
}
