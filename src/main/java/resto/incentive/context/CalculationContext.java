/*
 * Indexes the sessions, orders, dishes and deliveries of one or several closed sessions so
 * incentive calculators can look them up by id. The constructors that take session data call init,
 * which builds every lookup map; the no-argument constructor leaves the maps null. A
 * single-session context keeps data and leaves dataCollection null, while a multi-session one does
 * the reverse, and isMultiSession, collectSessions and toString branch on that. The copy
 * constructor gives a context whose dish lists can change independently while the other maps are
 * shared read-only. A parameter map holds named values set by callers.
 */
package resto.incentive.context;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.MissingOrderIdException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.back.sales.SessionBase;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.utils.ExceptionTestUtil;

public class CalculationContext {

    /**
     * Set only for a single session or through setData; in a multi-session context it is null, so
     * getSingleSession is for single-session contexts only.
     */
    private SessionData data;

    private DepartmentEntity department;

    // мульти-сессии

    @Nullable
    private Collection<SessionData> dataCollection;

    // период расчета
    @Nullable
    private IntervalCriteria<Date> periodWithTime;

    /**
     * список позиций заказа, привязанных к заказам
     * заказ - список позиций заказа
     */
    private Map<Guid, List<CalculationItemSaleEvent>> orderToDishesMap;

    /**
     * привязанность позиции заказа и заказа
     */
    private Map<CalculationItemSaleEvent, CalculationOrderPaymentEvent> dishToOrderMap;

    /**
     * доставки по id заказа
     */
    private Map<Guid, CalculationDelivery> orderDeliveryMap;

    /**
     * заказы по id заказа
     */
    private Map<Guid, CalculationOrderPaymentEvent> orderMap;

    /**
     * Starts empty in init. In a copy it becomes a read-only view of the source's map, so
     * addContextParameter on a copy throws UnsupportedOperationException.
     */
    private Map<String, Object> parameters;

    /**
     * Связь закрытия с сессией
     */
    private Map<Guid, CloseSessionEvent> sessionIdSessionEventMap;

    /**
     * Связь закрытия с заказом
     */
    private Map<Guid, CloseSessionEvent> orderIdSessionEventMap;

    /**
     * Сумма положительных сумм со скидкой по позициям заказа, по id заказа
     */
    private Map<Guid, BigDecimal> orderSumMap;

    /**
     * Leaves every map null, so the lookup methods fail until the instance is built another way;
     * only the setters and the plain field accessors are usable.
     */
    public CalculationContext() {
    }

    public CalculationContext(DepartmentEntity department, SessionData sessionData) {
        this.data = sessionData;
        this.department = department;
        // The single session is passed to init as a one-element collection, so the maps are built
        // exactly as for many sessions.
        this.init(Collections.singleton(data));
    }

    public CalculationContext(DepartmentEntity department, Collection<SessionData> sessionDataCollection, @Nullable IntervalCriteria<Date> periodWithTime) {
        this.dataCollection = sessionDataCollection;
        this.department = department;
        this.periodWithTime = periodWithTime;
        this.init(sessionDataCollection);
    }

    public CalculationContext(CalculationContext context) {
        this.data = context.data;
        this.department = context.department;
        this.dataCollection = context.dataCollection != null ? new ArrayList<>(context.dataCollection) : null;
        this.periodWithTime = context.periodWithTime;
        // Each dish list is copied into a new list, so a calculation can drop or reorder dishes in
        // this copy without touching the source. The maps below are read-only views that still
        // reflect later changes in the source's maps.
        this.orderToDishesMap = new HashMap<>(context.orderToDishesMap.size());
        context.orderToDishesMap.forEach((key, value) -> {
            this.orderToDishesMap.put(key, new ArrayList<>(value));
        });
        this.dishToOrderMap = Collections.unmodifiableMap(context.dishToOrderMap);
        this.orderDeliveryMap = Collections.unmodifiableMap(context.orderDeliveryMap);
        this.orderMap = Collections.unmodifiableMap(context.orderMap);
        this.parameters = Collections.unmodifiableMap(context.parameters);
        this.sessionIdSessionEventMap = Collections.unmodifiableMap(context.sessionIdSessionEventMap);
        this.orderIdSessionEventMap = Collections.unmodifiableMap(context.orderIdSessionEventMap);
        this.orderSumMap = Collections.unmodifiableMap(context.orderSumMap);
    }

    private void init(Collection<SessionData> sessionDataCollection) {
        // The order of steps in init matters. This map comes first because the order-to-session
        // map resolves each order through getSessionBySessionId, which reads it. Likewise,
        // dishToOrderMap is built after orderMap because getOrderByOrderId reads orderMap and
        // throws MissingOrderIdException for a dish whose order is absent. Collectors.toMap throws
        // IllegalStateException on a repeated key, so repeated session ids, order ids, delivery
        // order ids or equal dishes all fail here.
        this.sessionIdSessionEventMap = sessionDataCollection.stream()
                .map(SessionData::getCloseEvent)
                .collect(Collectors.toMap(CloseSessionEvent::getSessionId, closeSessionEvent -> closeSessionEvent));
        // Every order must belong to one of the given sessions; otherwise getSessionBySessionId
        // throws and the context is not built.
        this.orderIdSessionEventMap = sessionDataCollection.stream()
                .map(SessionData::getOrders)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(IncentiveBase::getOrderId, this::getSessionBySessionId));
        this.parameters = new HashMap<>();
        // строим структуру для поиска позиций заказа по id заказа
        this.orderToDishesMap = sessionDataCollection.stream()
                .map(SessionData::getDishes)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(IncentiveBase::getOrderId));
        // заказы по id заказа
        this.orderMap = sessionDataCollection.stream()
                .map(SessionData::getOrders)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(IncentiveBase::getOrderId, orderPaymentEvent -> orderPaymentEvent));
        // все заказы на доставку
        this.orderDeliveryMap = sessionDataCollection.stream()
                .map(SessionData::getDeliveries)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(CalculationDelivery::getOrderId, delivery -> delivery));
        // строим сответствие позиции заказа и заказа
        this.dishToOrderMap = sessionDataCollection.stream()
                .map(SessionData::getDishes)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(dish -> dish, this::getOrderByOrderId));

        // Walks orderToDishesMap, so it must come after that map is built. Non-positive dish sums
        // are skipped: dishes of 200, -50 and 100 give the order an entry of 300. Orders without
        // dishes get no entry.
        this.orderSumMap = new HashMap<>();
        for (final Map.Entry<Guid, List<CalculationItemSaleEvent>> entry : orderToDishesMap.entrySet()) {
            BigDecimal result = BigDecimal.ZERO;
            for (final CalculationItemSaleEvent itemSaleEvent : entry.getValue()) {
                final BigDecimal sum = itemSaleEvent.getDishDiscountSum();
                if (sum.signum() > 0) {
                    result = result.add(sum);
                }
            }
            orderSumMap.put(entry.getKey(), result);
        }
    }

    /**
     * Throws RestoException rather than returning null, so an order from an unknown session stops
     * init.
     */
    @NotNull
    public CloseSessionEvent getSessionBySessionId(@NotNull SessionBase entityWithSessionId) {
        Guid sessionId = entityWithSessionId.getSessionId();
        CloseSessionEvent cse = sessionIdSessionEventMap.get(sessionId);
        if (cse == null) {
            throw RestoException.format("Session not found by sessionId %s of entity %s", sessionId, entityWithSessionId);
        }
        return cse;
    }

    /**
     * Uses the order-to-session index built in init; an order id outside the context throws
     * RestoException.
     */
    @NotNull
    public CloseSessionEvent getSessionByOrderId(@NotNull IncentiveBase entityWithOrderId) {
        Guid orderId = entityWithOrderId.getOrderId();
        CloseSessionEvent cse = orderIdSessionEventMap.get(orderId);
        if (cse == null) {
            throw RestoException.format("Session not found by orderId %s of entity %s", orderId, entityWithOrderId);
        }
        return cse;
    }

    /**
     *
     * Находит CalculationOrderPaymentEvent по orderId, полученному из entityWithOrderId.
     * Если его нет, то бросается MissingOrderIdException с id заказа и объектом,
     * для которого заказ не найден.
     *
     * Если в настройках разрешены тестовые исключения, для найденного заказа
     * вызывается ExceptionTestUtil.assertNewTestException.
     */
    @NotNull
    public CalculationOrderPaymentEvent getOrderByOrderId(@NotNull IncentiveBase entityWithOrderId) {
        Guid orderId = entityWithOrderId.getOrderId();
        CalculationOrderPaymentEvent order = orderMap.get(orderId);
        if (order == null) {
            throw new MissingOrderIdException(orderId, entityWithOrderId);
        }
        // The properties are looked up on every call, including once per dish while init builds
        // dishToOrderMap.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        if (properties.isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(order.getId().format(), orderId, entityWithOrderId);
        }
        return order;
    }

    /**
     * Reads data, so it works only for a context built from a single session or given data through
     * setData.
     */
    public CloseSessionEvent getSingleSession() {
        return data.getCloseEvent();
    }

    /**
     * Returns a live key-set view of dishToOrderMap rather than a copy; each dish appears at most
     * once because repeated dishes already failed in init.
     */
    public Collection<CalculationItemSaleEvent> getDishes() {
        return dishToOrderMap.keySet();
    }

    public Collection<CalculationDelivery> getDeliveries() {
        return orderDeliveryMap.values();
    }

    public Collection<CalculationOrderPaymentEvent> getOrders() {
        return orderMap.values();
    }

    /**
     * Needs a multi-session context, since dataCollection is null otherwise; the lazily
     * transformed view is copied into a new list.
     */
    public List<CloseSessionEvent> getSessionList() {
        return new ArrayList<>(Collections2.transform(dataCollection, SessionData.FUNCTION_SESSION_EVENT));
    }

    public CalculationOrderPaymentEvent getDishOrder(CalculationItemSaleEvent itemSaleEvent) {
        return dishToOrderMap.get(itemSaleEvent);
    }

    /**
     * Returns the context's own list, or null for an order with no dishes; callers that reorder it
     * copy it first, as the percent calculator does.
     */
    public Collection<CalculationItemSaleEvent> getOrderDishes(CalculationOrderPaymentEvent orderPaymentEvent) {
        return orderToDishesMap.get(orderPaymentEvent.getOrderId());
    }

    public CalculationDelivery getOrderDelivery(Guid orderId) {
        return orderDeliveryMap.get(orderId);
    }

    public Object getContextParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    public void addContextParameter(String parameterName, Object value) {
        parameters.put(parameterName, value);
    }

    public boolean isMultiSession() {
        return dataCollection != null;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    /**
     * Gives callers one way to iterate sessions, whichever constructor built the context.
     */
    public Collection<CloseSessionEvent> collectSessions() {
        if (isMultiSession()) {
            return getSessionList();
        }
        return Collections.singleton(getSingleSession());
    }

    public void setPeriod(@Nullable IntervalCriteria<Date> periodWithTime) {
        this.periodWithTime = periodWithTime;
    }

    @Nullable
    public IntervalCriteria<Date> getPeriodWithTime() {
        return periodWithTime;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    public void setData(SessionData data) {
        this.data = data;
    }

    /**
     * Returns null for an order id that has no dishes in the context.
     */
    public BigDecimal getOrderSum(Guid orderId) {
        return orderSumMap.get(orderId);
    }

    @Override
    public String toString() {
        // Without single-session data it prints the interval. Otherwise it prints the session
        // number, the close date and the open date; %<tT reuses the open date argument to add its
        // time of day.
        return data == null
                ? String.format("%s@%08x {interval %s}", getClass().getSimpleName(), System.identityHashCode(this), periodWithTime)
                : String.format("%s@%08x {session #%d on %tF opened %tF %<tT}",
                        getClass().getSimpleName(), System.identityHashCode(this),
                        data.getCloseEvent().getSessionNumber(),
                        data.getCloseEvent().getDate(), data.getCloseEvent().getOpenDate());
    }
}
