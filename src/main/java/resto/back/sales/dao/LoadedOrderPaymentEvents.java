/*
 * Serves read-only lookups of order payment events held by the in-memory entity manager, through
 * three indexed views that the constructor builds and registers once. Each view keys events by one
 * id (order, session or group order) and carries the event date from RestoEvent.FUNCTION_DATE as a
 * second value. Every query method picks the matching view, and the session-based methods build on
 * getBySessionId. The DAO stores no events itself, so results show only what the entity manager
 * holds in these views.
 */
package resto.back.sales.dao;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

/**
 * DAO для закрытых заказов, находящихся в AbstractEntityManager.
 *
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedOrderPaymentEvents implements OrderPaymentEventsDao {
    /**
     * Serves single-order lookups, batches of orders and the date-range search in getByDate.
     */
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexByOrderId;
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexBySessionId;
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexByGroupOrderId;

    public LoadedOrderPaymentEvents(AbstractMemoryEntityManager entityManager) {
        // Only this view gets the extra true flag, and it is the only view read with
        // getUniqueElement.
        indexByOrderId = DefaultIndexedView.createIndexedView(
                "OrderPaymentEvent_orderId",
                element -> element.getOrderId(),
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL, true);

        indexBySessionId = DefaultIndexedView.createIndexedView(
                "OrderPaymentEvent_session",
                OrderPaymentEvent::getSessionId,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);

        // The key function returns null for a null element or an event without a group order, so
        // ungrouped events cause no NullPointerException while being indexed.
        indexByGroupOrderId = DefaultIndexedView.createIndexedView(
                "OrderPaymentEvent_groupOrderId",
                element -> element != null && element.getGroupOrder() != null ? element.getGroupOrder().getOrderId() : null,
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL);

        // All three views must be registered for OrderPaymentEvent; a view left out here is never
        // attached to the entity manager.
        entityManager.addIndexedView(OrderPaymentEvent.class, indexByOrderId);
        entityManager.addIndexedView(OrderPaymentEvent.class, indexBySessionId);
        entityManager.addIndexedView(OrderPaymentEvent.class, indexByGroupOrderId);
    }

    @Override
    @Nullable
    public OrderPaymentEvent getByOrderId(Guid orderId) {
        // Returns the one event for the order, or null when there is none, as @Nullable declares.
        return indexByOrderId.getUniqueElement(orderId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds) {
        return indexByOrderId.getAll(orderIds);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull Guid groupOrderId) {
        return indexByGroupOrderId.getAll(groupOrderId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull Collection<Guid> groupOrderIds) {
        return indexByGroupOrderId.getAll(groupOrderIds);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria) {
        // Searches the date values of the order-id view by interval instead of looking up by key.
        return indexByOrderId.searchRangeUnion(dateCriteria);
    }

    @Override
    @NotNull
    public Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull final CloseSessionEvent closeSessionEvent, @NotNull final Collection<User> waiters) {
        // Keeps only events whose waiter is in waiters, then groups them with Guava
        // Multimaps.index under the key from ORDER_WAITER_FUNCTION, which fails on a null key.
        // Example: events A(w1), B(w2), C(w1) with waiters [w1] keep A and C, grouped under the
        // keys the function gives them. contains runs once per event, so a List of waiters means a
        // scan each time.
        return Multimaps.index(Iterables.filter(getBySession(closeSessionEvent), order -> waiters.contains(order.getWaiter())), OrderPaymentEvent.ORDER_WAITER_FUNCTION);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySession(@NotNull final CloseSessionEvent closeSessionEvent) {
        return getBySessionId(closeSessionEvent.getSessionId());
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySessionId(@NotNull final Guid sessionId) {
        return indexBySessionId.getAll(sessionId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySessionIds(@NotNull final Collection<Guid> sessionIds) {
        // Returns a new mutable list; an empty sessionIds gives an empty list, and a repeated id
        // adds its events twice.
        final List<OrderPaymentEvent> events = Lists.newArrayList();

        for (final Guid sessionId : sessionIds) {
            events.addAll(getBySessionId(sessionId));
        }

        return events;
    }
}
