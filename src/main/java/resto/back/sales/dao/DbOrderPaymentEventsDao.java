/*
 * Reads order payment events from the database by order, group order, date, session and waiter,
 * each with a TypedCriteria restriction on one OrderPaymentEvent property. Lookups by a collection
 * of ids go through PropertyUtil.split1, which receives the collection and a query for one part of
 * it and returns a single list. Unlike the close-session queries, results are returned as the
 * query lists them, so duplicates are not removed. This is the implementation for every service
 * context except AEM.
 */
package resto.back.sales.dao;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbOrderPaymentEventsDao implements OrderPaymentEventsDao {
  @Override
  public OrderPaymentEvent getByOrderId(Guid orderId) {
    return TypedCriteria.
        forClass(OrderPaymentEvent.class).
        add(OrderPaymentEvent.ORDER_ID.isEqualTo(orderId)).
        uniqueResult();
  }

  @NotNull
  @Override
  public Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds) {
    List<OrderPaymentEvent> result = PropertyUtil.split1(orderIds, orderIdsPart ->
        TypedCriteria.forClass(OrderPaymentEvent.class).
            add(OrderPaymentEvent.ORDER_ID.isIn(orderIdsPart)).
            list()
    );

    return result;
  }

  @Override
  @NotNull
  public Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull final Guid groupOrderId) {
    return TypedCriteria.forClass(OrderPaymentEvent.class)
        .add(OrderPaymentEvent.GROUP_ORDER_ID.isEqualTo(groupOrderId))
        .list();
  }

  @Override
  @NotNull
  public Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull final Collection<Guid> groupOrderIds) {
    return PropertyUtil.split1(groupOrderIds, groupOrderIdsPart ->
        TypedCriteria.forClass(OrderPaymentEvent.class).
            add(OrderPaymentEvent.GROUP_ORDER_ID.isIn(groupOrderIdsPart)).
            list()
    );
  }

  @Override
  public Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria) {
    return TypedCriteria.forClass(OrderPaymentEvent.class).
        add(OrderPaymentEvent.DATE.satisfies(dateCriteria)).
        list();
  }

  @Override
  @NotNull
  public Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull CloseSessionEvent closeSessionEvent, @NotNull final Collection<User> waiters) {
    // This split1 form also takes OrderPaymentEvent::getWaiter. Every part query is restricted
    // both to the session id of the given close event and to the waiters in that part.
    final List<OrderPaymentEvent> result = PropertyUtil.split1(waiters, OrderPaymentEvent::getWaiter, waitersPart ->
        TypedCriteria.forClass(OrderPaymentEvent.class).
            add(OrderPaymentEvent.SESSION_ID.isEqualTo(closeSessionEvent.getSessionId())).
            add(OrderPaymentEvent.WAITER.isIn(waitersPart)).
            list()
    );

    // Guava's Multimaps.index groups the events by the key ORDER_WAITER_FUNCTION gives and returns
    // an immutable multimap that keeps each key's events in list order. A null key from that
    // function makes it throw.
    return Multimaps.index(result, OrderPaymentEvent.ORDER_WAITER_FUNCTION);
  }

  @Override
  @NotNull
  public Collection<OrderPaymentEvent> getBySession(@NotNull CloseSessionEvent closeSessionEvent) {
    // Only the close event's session id is used, so the result is the same as getBySessionId for
    // that id.
    final Collection<OrderPaymentEvent> allBySessionIds = this.getBySessionId(closeSessionEvent.getSessionId());
    return allBySessionIds;
  }

  @Override
  @NotNull
  public Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId) {
    final List<OrderPaymentEvent> allBySessionId = TypedCriteria.
        forClass(OrderPaymentEvent.class).
        add(OrderPaymentEvent.SESSION_ID.isEqualTo(sessionId)).
        list();
    return allBySessionId;
  }

  @NotNull
  @Override
  public Collection<OrderPaymentEvent> getBySessionIds(@NotNull final Collection<Guid> sessionIds) {
    List<OrderPaymentEvent> result = PropertyUtil.split1(sessionIds, sessionIdsPart ->
        TypedCriteria.forClass(OrderPaymentEvent.class).
            add(OrderPaymentEvent.SESSION_ID.isIn(sessionIdsPart)).
            list()
    );
    return result;
  }
}
