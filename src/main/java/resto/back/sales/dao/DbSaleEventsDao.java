/*
 * Reads item sale events from the database by order or by session, with variants limited to events
 * whose processed flag is false. The two multi-session lookups share one helper and differ only in
 * the processed value they pass. Id collections are queried in parts through PropertyUtil.split1.
 * It serves every service context except AEM.
 */
package resto.back.sales.dao;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbSaleEventsDao implements ItemSaleEventsDao {
  @Override
  public Collection<ItemSaleEvent> getByOrderId(Guid orderId) {
    return TypedCriteria.forClass(ItemSaleEvent.class)
        .add(ItemSaleEvent.ORDER_ID.isEqualTo(orderId))
        .list();
  }

  @Override
  public Collection<ItemSaleEvent> getByOrderIds(final Collection<Guid> orderIds) {
    List<ItemSaleEvent> result = PropertyUtil.split1(orderIds, orderIdsPart ->
        TypedCriteria.forClass(ItemSaleEvent.class).
            add(ItemSaleEvent.ORDER_ID.isIn(orderIdsPart)).
            list()
    );

    return result;
  }

  @Override
  public Collection<ItemSaleEvent> getBySessionId(Guid sessionId) {
    return TypedCriteria.forClass(ItemSaleEvent.class)
        .add(ItemSaleEvent.SESSION_ID.isEqualTo(sessionId))
        .list();
  }

  @Override
  public Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds) {
    // Passes null for processed, whereas getNotProcessedBySessionIds passes false. That value is
    // the only difference between the two methods.
    return getBySessionIdsAndCriterion(sessionIds, null);
  }

  @Override
  public Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId) {
    return TypedCriteria.forClass(ItemSaleEvent.class)
        .addAll(
            ItemSaleEvent.SESSION_ID.isEqualTo(sessionId),
            ItemSaleEvent.PROCESSED.isEqualTo(false)
        )
        .list();
  }

  @Override
  public Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds) {
    return getBySessionIdsAndCriterion(sessionIds, false);
  }

  private Collection<ItemSaleEvent> getBySessionIdsAndCriterion(@NotNull final Collection<Guid> sessionIds, @Nullable final Boolean processed) {
    // The processed value goes to isOptionalEqualTo unchanged. The session restriction is built
    // per part that split1 hands to the lambda, and the parts' results come back as one list.
    List<ItemSaleEvent> result = PropertyUtil.split1(sessionIds, sessionIdsPart ->
        TypedCriteria.forClass(ItemSaleEvent.class).
            add(ItemSaleEvent.PROCESSED.isOptionalEqualTo(processed)).
            add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart)).
            list()
    );

    return result;
  }
}
