/*
 * Turns store events into the items of a partially processable document. For each event it gives
 * the header of the document the event belongs to, fills an item stub from the event, and creates
 * or updates the document and its items from the stubs. It also prepares documents that arrive
 * ready-made from the front.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.config.Conception;
import resto.db.DataClass;
import resto.event.StoreBase;

@DataClass
public interface DocumentProcessor<TKey extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>> {

    /**
     * Заголовок документа, в который попадает событие.
     */
    TKey getHeader(TSourceEvent event);

    TItem createNewItem(TDoc doc, ItemStub stub);

    TDoc createNewDocument(TKey header);

    void updateItem(TItem item, ItemStub stub);

    void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull TSourceEvent event);

    DocumentType getDocumentType();

    @Nullable
    Conception getConception();

    /**
     * Whether items whose amount sums up to zero stay in the document.
     */
    boolean isZeroItemsAllowed();

    boolean isNdsSupported();

    boolean isLocalTaxSupported();

    /**
     * Prepares a document that the front created itself before it is saved.
     */
    void processDocumentFromFront(TDoc document);
}
