/*
 * Access to the store events (product write-offs and inventory events): those of a document, and
 * those of a product, optionally on one store, within a period.
 */
package resto.back.store.dao;

import java.util.Collection;
import java.util.Date;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.Store;
import resto.index.IntervalCriteria;

public interface StoreEventsDao {

    Collection<ProductWriteoffEvent> getWriteoffEvents(AbstractDocument<?> document);

    Collection<ProductInventoryEvent> getInventoryEvents(AbstractDocument<?> document);

    Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, IntervalCriteria<Date> dateCriteria);

    Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria);

    Collection<ProductInventoryEvent> getInventoryEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria);
}
