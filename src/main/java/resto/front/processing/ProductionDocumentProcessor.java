/*
 * Turns sale events into production documents that move goods from one store to another. getHeader
 * derives each event's grouping key, createNewDocumentSpecific opens a document for a new key, and
 * createNewItem adds a stub's product line to it. The base class handles the grouping and
 * ordering.
 */
package resto.front.processing;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class ProductionDocumentProcessor extends AbstractStorePairDocumentProcessor<ProductionDocumentHeader, ProductionDocumentItem, ProductionDocument> {
    @Override
    public ProductionDocumentHeader getHeader(ItemSaleEvent event) {
		// The document time comes from the production-document time rule applied to the event's
		// day and open time, not from the sale time itself.
		ZonedDateTime dateIncoming = SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType());
		// event.getOrRetrieveStore() is the source store and event.getStoreTo() is the
		// destination, matching the header's storeFrom and storeTo.
		return new ProductionDocumentHeader(dateIncoming, event.getConception(), event.getOrRetrieveStore(), event.getStoreTo(), event.getSessionId());
    }

    @Override
    public ProductionDocumentItem createNewItem(ProductionDocument document, ItemStub stub) {
        return document.addItem(stub.getProduct(), stub.getProductSize(),
                stub.getAmountFactor(), stub.getAmount());
    }

    @Override
    @NotNull
    public ProductionDocument createNewDocumentSpecific(ProductionDocumentHeader key) {
        // A new document takes only the header's date and both stores; the second argument is
        // always an empty string.
        return new ProductionDocument(DateUtils.toDate(key.getDateIncoming()), "", key.getStoreFrom(), key.getStoreTo());
    }

    @Override
    @NotNull
    public DocumentType getDocumentType() {
        return DocumentType.PRODUCTION_DOCUMENT;
    }

    @Override
    public boolean isNdsSupported() {
        // Production lines carry no NDS (VAT) data, unlike sales documents.
        return false;
    }
}
