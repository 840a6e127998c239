/*
 * Base of the processors that turn sale events into documents moving goods from the event's store
 * to the store the event names as its target (internal transfers, production and transformation
 * documents).
 */
package resto.front.processing;

import resto.back.documents.AbstractDocument;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductDocumentItem;
import resto.db.DataClass;

@DataClass
public abstract class AbstractStorePairDocumentProcessor<TKey extends DocumentHeader,
        TItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>>
        extends AbstractStoreDocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc> {
}
