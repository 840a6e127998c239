/*
 * Looks up item sale events by order and by cash session, optionally only those not yet processed
 * into a sales document. Served from memory in the AEM context (LoadedItemSaleEventsDao) and from
 * the database elsewhere (DbSaleEventsDao).
 */
package resto.back.sales.dao;

import java.util.Collection;

import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;

public interface ItemSaleEventsDao {

    Collection<ItemSaleEvent> getByOrderId(Guid orderId);

    Collection<ItemSaleEvent> getByOrderIds(Collection<Guid> orderIds);

    Collection<ItemSaleEvent> getBySessionId(Guid sessionId);

    Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds);

    /**
     * Events of the session that no sales document has processed yet.
     */
    Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId);

    Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds);
}
