/*
 * Collects the input data that incentive programs are calculated from, one bundle per closed cafe
 * session, and selects or deletes the incentive transactions and payments tied to those sessions.
 * collectData turns an ordered list of close events into a SessionData per event, holding that
 * session's order payments, item sales and deliveries. The data is read either through
 * entity-manager DAOs or through bulk projected Hibernate queries grouped in memory. The program
 * finders filter the not-deleted programs by an activity, revenue or informational rule. The
 * cleanup and payment methods match transactions or payments to the given sessions by session id.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SessionBase;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.LoadedOrderPaymentEvents;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionListCached;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationDelivery;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.transformer.CalculationDeliveryResultTransformer;
import resto.incentive.transformer.CalculationItemSaleEventResultTransformer;
import resto.incentive.transformer.CalculationOrderPaymentEventResultTransformer;

public class IncentiveProgramService {

    private final EntityManager em;
    private final RestoExecutor restoExecutor;
    private final TransactionsDao transactionsDao;

    public IncentiveProgramService(EntityManager em,
                                   RestoExecutor restoExecutor,
                                   TransactionsDao transactionsDao) {
        this.em = em;
        this.restoExecutor = restoExecutor;
        this.transactionsDao = transactionsDao;
    }

    /**
     * Returns an empty map when no programs are given, without reading closeEvents at all.
     * Otherwise every close event maps to its SessionData. A duplicate event keeps a single entry,
     * filled by the later put. dataFromDb picks bulk projected queries over DAO loads.
     */
    public Map<CloseSessionEvent, SessionData> collectData(List<CloseSessionEvent> closeEvents, Collection<IncentiveProgram> programs, boolean dataFromDb) {
        if (programs.isEmpty()) {
            return Collections.emptyMap();
        }

        // LinkedHashMap keeps the iteration order of closeEvents, so callers walk sessions in the
        // order they passed them.
        LinkedHashMap<CloseSessionEvent, SessionData> result = new LinkedHashMap<>();

        // Checked before any data is read, so a call from a context this assertion rejects fails
        // before issuing queries.
        restoExecutor.assertNotInsideContextAndReadonlyContext();

        // Kept as a list in event order, so duplicate session ids pass through unchanged to both
        // loading paths.
        final Collection<Guid> sessionIds = closeEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toList());

        if (dataFromDb) {
            collectDataDb(closeEvents, result, sessionIds);
        } else {
            collectDataEm(closeEvents, result, sessionIds);
        }

        return result;
    }

    private void collectDataEm(List<CloseSessionEvent> closeEvents, LinkedHashMap<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        // Deliveries for all sessions are loaded in one read-only Hibernate call and indexed by
        // order id. Each session's loop then joins them to its orders in memory instead of
        // querying per order.
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);

        Collection<Delivery> allDeliveries = HibernateSession.execReadonly(() -> deliveryDao.getBySessionIds(sessionIds));
        // Multimaps.index returns an empty collection for an unknown key, so an order with no
        // delivery simply adds nothing below.
        Multimap<Guid, Delivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, CalculationDelivery.FUNCTION_ORDER_ID);

        // All sessions are read inside a single entity-manager transaction, and the DAOs are
        // looked up within it.
        em.runTransacted(() -> {
            LoadedOrderPaymentEvents opeDao = RestoServiceLocator.get(LoadedOrderPaymentEvents.class);
            ItemSaleEventsDao iseDao = RestoServiceLocator.get(ItemSaleEventsDao.class);

            for (CloseSessionEvent closeEvent : closeEvents) {
                final Guid sessionId = closeEvent.getSessionId();

                // Copied into fresh lists so each SessionData owns its own mutable collections
                // rather than what the DAO returned.
                final Collection<CalculationOrderPaymentEvent> sessionOrders = new ArrayList<>(opeDao.getBySessionId(sessionId));

                // This path takes only item sales not yet processed, while collectDataDb projects
                // every item sale of the session.
                final Collection<CalculationItemSaleEvent> dishes = new ArrayList<>(iseDao.getNotProcessedBySessionId(sessionId));

                // The capacity is only a hint: one order can contribute several deliveries, or
                // none.
                final Collection<CalculationDelivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());
                for (CalculationOrderPaymentEvent order : sessionOrders) {
                    final Collection<Delivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                    // Delivery entities go straight into the CalculationDelivery collection.
                    sessionDeliveries.addAll(deliveries);

                }
                final SessionData sessionData = new SessionData(closeEvent, sessionOrders, dishes, sessionDeliveries);

                result.put(closeEvent, sessionData);
            }
        });
    }

    /**
     * Runs three bulk queries in one Hibernate session, then groups their rows by session in
     * memory. The AtomicReferences exist only to carry results out of the lambda, because locals
     * it captures must be effectively final.
     */
    private void collectDataDb(List<CloseSessionEvent> closeEvents, Map<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        final AtomicReference<Collection<CalculationOrderPaymentEvent>> sessionOrdersRef = new AtomicReference<>();
        final AtomicReference<Collection<CalculationItemSaleEvent>> dishesRef = new AtomicReference<>();
        final AtomicReference<Collection<CalculationDelivery>> deliveriesRef = new AtomicReference<>();

        HibernateSession.exec(() -> {
            // split1 is handed the session ids and a query lambda that receives PropertyValues,
            // and its combined result fills the reference read after the session ends.
            sessionOrdersRef.set(PropertyUtil.split1(sessionIds, (PropertyValues<Guid> values) -> {
                Criteria orderCriteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class);
                orderCriteria.add(OrderPaymentEvent.SESSION_ID.isIn(values));
                // The order in which projections are added fixes the tuple layout passed to the
                // result transformer. Change it only together with
                // CalculationOrderPaymentEventResultTransformer.
                ProjectionList projectionList = ProjectionListCached.build();
                projectionList.add(OrderPaymentEvent.SESSION_ID.value());
                projectionList.add(OrderPaymentEvent.ORDER_ID.value());
                projectionList.add(OrderPaymentEvent.STORNED.value());
                projectionList.add(OrderPaymentEvent.CLOSE_TIME.value());
                projectionList.add(OrderPaymentEvent.IS_DELIVERY.value());
                projectionList.add(OrderPaymentEvent.OPEN_TIME.value());
                projectionList.add(OrderPaymentEvent.WAITER_ID.value());
                projectionList.add(OrderPaymentEvent.ID.value());
                orderCriteria.setProjection(projectionList);
                return orderCriteria.setResultTransformer(new CalculationOrderPaymentEventResultTransformer()).list();
            }));


            dishesRef.set(PropertyUtil.split1(sessionIds, (PropertyValues<Guid> values) -> {
                Criteria itemSaleEventCriteria = HibernateSession.get().createCriteria(ItemSaleEvent.class);
                itemSaleEventCriteria.add(OrderPaymentEvent.SESSION_ID.isIn(values));
                // Thirteen projected columns feed CalculationItemSaleEventResultTransformer
                // positionally, the same rule as for the order projection above.
                ProjectionList projectionList = ProjectionListCached.build();
                projectionList.add(ItemSaleEvent.SESSION_ID.value());
                projectionList.add(ItemSaleEvent.ORDER_ID.value());
                projectionList.add(ItemSaleEvent.DISH_DISCOUNT_SUM.value());
                projectionList.add(ItemSaleEvent.DISH_AMOUNT.value());
                projectionList.add(ItemSaleEvent.ID.value());
                projectionList.add(ItemSaleEvent.DEPARTMENT.value());
                projectionList.add(ItemSaleEvent.PRINT_TIME.value());
                projectionList.add(ItemSaleEvent.DELETED_WITH_WRITEOFF.value());
                projectionList.add(ItemSaleEvent.RESTAURANT_SECTION_ID.value());
                projectionList.add(ItemSaleEvent.WAITER_ID.value());
                projectionList.add(ItemSaleEvent.CONCEPTION_ID.value());
                projectionList.add(ItemSaleEvent.COOKING_PLACE_TYPE_ID.value());
                projectionList.add(ItemSaleEvent.DISH_INFO.value());
                itemSaleEventCriteria.setProjection(projectionList);
                return itemSaleEventCriteria.setResultTransformer(new CalculationItemSaleEventResultTransformer()).list();
            }));


            // Deliveries are selected through a subquery on the order ids of the sessions' order
            // payment events, so the database does the order-to-delivery join in one statement.
            deliveriesRef.set(PropertyUtil.split1(sessionIds, (PropertyValues<Guid> values) -> {
                DetachedCriteria orderCriteria = DetachedCriteria.forClass(OrderPaymentEvent.class);
                orderCriteria.add(OrderPaymentEvent.SESSION_ID.isIn(values));
                orderCriteria.setProjection(OrderPaymentEvent.ORDER_ID.value());

                // The alias "d" names the delivery root of this criteria.
                Criteria deliveryCriteria = HibernateSession.get().createCriteria(Delivery.class, "d");
                deliveryCriteria.add(Subqueries.propertyIn(Delivery.ORDER_ID.getName(), orderCriteria));

                // Five delivery columns in the layout CalculationDeliveryResultTransformer
                // expects.
                final ProjectionList deliveryProjectionList = ProjectionListCached.build();
                deliveryProjectionList.add(Delivery.ORDER_ID.value());
                deliveryProjectionList.add(Delivery.COURIER_ID.value());
                deliveryProjectionList.add(Delivery.DELIVERY_OPERATOR_ID.value());
                deliveryProjectionList.add(Delivery.STATUS.value());
                deliveryProjectionList.add(Delivery.ACTUAL_TIME.value());

                deliveryCriteria.setProjection(deliveryProjectionList);
                return deliveryCriteria.setResultTransformer(new CalculationDeliveryResultTransformer()).list();
            }));
        });

        final Collection<CalculationOrderPaymentEvent> allOrders = sessionOrdersRef.get();
        final Collection<CalculationItemSaleEvent> allDishes = dishesRef.get();
        final Collection<CalculationDelivery> allDeliveries = deliveriesRef.get();

        // Deliveries are indexed by order id, and orders and item sales by session id, so the loop
        // below only performs lookups.
        Multimap<Guid, CalculationDelivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, Delivery.FUNCTION_ORDER_ID);
        Multimap<Guid, CalculationOrderPaymentEvent> sessionOrderMap = Multimaps.index(allOrders, SessionBase::getSessionId);
        Multimap<Guid, CalculationItemSaleEvent> sessionDishMap = Multimaps.index(allDishes, SessionBase::getSessionId);

        for (CloseSessionEvent sessionEvent : closeEvents) {
            final Guid sessionId = sessionEvent.getSessionId();
            // A session with no rows gets empty lists here, so every close event still receives a
            // SessionData.
            final Collection<CalculationOrderPaymentEvent> sessionOrders = new ArrayList<>(sessionOrderMap.get(sessionId));
            final Collection<CalculationItemSaleEvent> sessionDishes = new ArrayList<>(sessionDishMap.get(sessionId));
            final List<CalculationDelivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());

            // For example, a session with orders O1 and O2, where only O1 has two deliveries,
            // collects those two deliveries and nothing for O2.
            for (CalculationOrderPaymentEvent order : sessionOrders) {
                final Collection<CalculationDelivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                sessionDeliveries.addAll(deliveries);

            }

            final SessionData sessionData = new SessionData(sessionEvent, sessionOrders, sessionDishes, sessionDeliveries);
            result.put(sessionEvent, sessionData);
        }
    }

    /**
     * The result keeps only programs that are active and also match PREDICATE_NEED_STORE_REVENUE.
     */
    public Collection<IncentiveProgram> findCalculableRevenuePrograms() {
        final Collection<IncentiveProgram> activePrograms = findCalculablePrograms();
        // Collections2.filter returns a live view over the copy, not a new collection, and the
        // predicate is applied again on each iteration.
        return Collections2.filter(activePrograms, IncentiveProgram.PREDICATE_NEED_STORE_REVENUE);
    }

    /**
     * Starts from every not-deleted program and keeps those PREDICATE_ACTIVE accepts.
     */
    public Collection<IncentiveProgram> findCalculablePrograms() {
        Collection<IncentiveProgram> programs = em.getAllNotDeletedCopy(IncentiveProgram.class);
        return Collections2.filter(programs, IncentiveProgram.PREDICATE_ACTIVE);
    }

    public Collection<IncentiveProgram> findInformationalPrograms() {
        Collection<IncentiveProgram> programs = em.getAllNotDeletedCopy(IncentiveProgram.class);
        // Same source collection as findCalculablePrograms, filtered on the informational flag
        // instead of activity.
        return Collections2.filter(programs, IncentiveProgram::isInformational);
    }

    /**
     * Deletes every incentive-payment and tariff-percent transaction of the given sessions,
     * whichever user it belongs to.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents) {
        final Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);
        transactionsDao.deleteAll(transactionsToDelete);
    }

    /**
     * Asks LoadedIncentiveData for all payments of the programs, then keeps those whose session id
     * is among the close events. For example, payments in sessions A, B and C with events for A
     * and C return only the A and C payments. The HashSet drops duplicates and does not keep
     * order.
     */
    public Collection<IncentivePayment> findProgramPayments(Collection<CloseSessionEvent> closeEvents, Collection<IncentiveProgram> programs) {
        final LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        final Collection<IncentivePayment> programPayments = loadedIncentiveData.findProgramPayments(programs);
        if (!programPayments.isEmpty()) {
            final Set<IncentivePayment> foundPayments = new HashSet<>();
            final Set<Guid> sessionIds = closeEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toSet());
            for (IncentivePayment payment : programPayments) {
                if (sessionIds.contains(payment.getSessionId())) {
                    foundPayments.add(payment);
                }
            }
            return foundPayments;
        }
        // Reached only when the programs have no payments at all; a session mismatch instead
        // returns an empty set.
        return Collections.emptyList();
    }

    /**
     * Loads all transactions of the given sessions and keeps only those whose type is in
     * INCENTIVE_TRANSACTION_TYPES.
     */
    private Set<CafeSessionTransaction> findPaymentsWithCompatibility(Collection<CloseSessionEvent> sessions) {
        final Set<CafeSessionTransaction> transactions = transactionsDao.getBySessionIds(sessions.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toList())).stream()
                .filter(PREDICATE_INCENTIVE_PAYMENT)
                .collect(Collectors.toSet());

        return transactions;

    }

    /**
     * A null users collection applies no filter, which gives the same result as the one-argument
     * overload. A non-null collection keeps only transactions whose counteragent-from value is
     * contained in it, so an empty collection deletes nothing.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents, @Nullable Collection<User> users) {
        Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);

        if (users != null) {
            transactionsToDelete =
                    transactionsToDelete.stream().filter(t -> users.contains(AccountingTransaction.FUNCTION_COUNTERAGENT_FROM.apply(t)))
                            .collect(Collectors.toSet());
        }
        transactionsDao.deleteAll(transactionsToDelete);
    }

    /**
     * Both incentive payments and tariff-percent transactions count as incentive transactions for
     * lookup and cleanup.
     */
    public static final EnumSet<TransactionType> INCENTIVE_TRANSACTION_TYPES = EnumSet.of(TransactionType.INCENTIVE_PAYMENT, TransactionType.TARIFF_PERCENT);
    /**
     * Shared filter used by findPaymentsWithCompatibility to pick incentive transactions out of
     * all of a session's transactions.
     */
    public static final Predicate<CafeSessionTransaction> PREDICATE_INCENTIVE_PAYMENT = transaction -> INCENTIVE_TRANSACTION_TYPES.contains(transaction.getType());
}
