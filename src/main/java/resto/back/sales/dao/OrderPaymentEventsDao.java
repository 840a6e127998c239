/*
 * Looks up order payment events by order, group order, date range and cash session. Served from
 * the in-memory indexes in the AEM context (LoadedOrderPaymentEvents) and from the database
 * elsewhere (DbOrderPaymentEventsDao).
 */
package resto.back.sales.dao;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface OrderPaymentEventsDao {

    @Nullable
    OrderPaymentEvent getByOrderId(Guid orderId);

    @NotNull
    Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds);

    /**
     * Events of the orders grouped under the given group order.
     */
    @NotNull
    Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull Guid groupOrderId);

    @NotNull
    Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull Collection<Guid> groupOrderIds);

    @NotNull
    Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria);

    /**
     * Events of the session's orders, by waiter, for the given waiters only.
     */
    @NotNull
    Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull CloseSessionEvent closeSessionEvent, @NotNull Collection<User> waiters);

    @NotNull
    Collection<OrderPaymentEvent> getBySession(@NotNull CloseSessionEvent closeSessionEvent);

    @NotNull
    Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId);

    @NotNull
    Collection<OrderPaymentEvent> getBySessionIds(@NotNull Collection<Guid> sessionIds);
}
