/*
 * Serves item sale events in the AEM context by filtering the entity manager's cache instead of
 * querying. Only unprocessed events are ever returned. The methods that would have to return
 * processed events throw UnsupportedOperationException, and each other call walks the whole cached
 * ItemSaleEvent collection.
 */
package resto.back.sales.dao;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import resto.back.sales.ItemSaleEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.utils.Functions;

@ServiceContext(RestoContexts.AEM)
public class LoadedItemSaleEventsDao implements ItemSaleEventsDao {

  private final AbstractMemoryEntityManager entityManager;

  public LoadedItemSaleEventsDao(AbstractMemoryEntityManager entityManager) {
    this.entityManager = entityManager;
  }

  @Override
  public Collection<ItemSaleEvent> getByOrderId(Guid orderId) {
    final Collection<ItemSaleEvent> allCached = entityManager.getAllCached(ItemSaleEvent.class);
    // Processed events are dropped even though the method name does not say so, so callers see
    // only the order's unprocessed sales.
    return Functions.filter(allCached, event -> !event.isProcessed() && event.getOrderId().equals(orderId));
  }

  @Override
  public Collection<ItemSaleEvent> getByOrderIds(Collection<Guid> orderIds) {
    throw notSupportedInAemException();
  }

  @Override
  public Collection<ItemSaleEvent> getBySessionId(Guid sessionId) {
    throw notSupportedInAemException();
  }

  @Override
  public Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds) {
    throw notSupportedInAemException();
  }

  private Collection<ItemSaleEvent> getNotProcessedBySessionIdsSet(Set<Guid> ids) {
    final Collection<ItemSaleEvent> allCached = entityManager.getAllCached(ItemSaleEvent.class);
    // Both public not-processed lookups end here, so a single id and a collection of ids are
    // filtered the same way.
    return Functions.filter(allCached, event -> !event.isProcessed() && ids.contains(event.getSessionId()));
  }

  @Override
  public Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId) {
    return getNotProcessedBySessionIdsSet(Collections.singleton(sessionId));
  }

  @Override
  public Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds) {
    // The ids are copied into a HashSet, so each cached event's session id is checked with a hash
    // lookup rather than a scan of the collection.
    return getNotProcessedBySessionIdsSet(Sets.newHashSet(sessionIds));
  }

  private static UnsupportedOperationException notSupportedInAemException() {
    return new UnsupportedOperationException("AEM implementation cannot return processed item sale events");
  }
}
