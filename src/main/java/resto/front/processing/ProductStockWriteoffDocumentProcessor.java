/*
 * Builds product stock write-off documents from stock write-off events. Each header carries the
 * event's store and target account, and its incoming date is calculated from the event's local
 * date and creation time. NDS is not supported for this document type.
 */
package resto.front.processing;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.ProductStockWriteoffDocument;
import resto.utils.DateUtils;

public class ProductStockWriteoffDocumentProcessor extends AbstractWriteoffDocumentProcessor<ProductStockWriteoffEvent, ProductStockWriteoffDocument> {

    public static final ProductStockWriteoffDocumentProcessor INSTANCE = new ProductStockWriteoffDocumentProcessor();

    @Override
    public WriteoffDocumentHeader getHeader(ProductStockWriteoffEvent event) {
        final ZonedDateTime docDate = SessionWriteoffHelper.calculateDateIncoming(event.getLocalDate(),
                DateUtils.toLocalDateTime(event.getDateCreated()),
                getDocumentType());
        // Conception and the last header argument are null; only date, store and target account
        // come from the event.
        return new WriteoffDocumentHeader(docDate, null, event.getStore(), event.getAccountTo(), null);
    }

    @NotNull
    @Override
    public ProductStockWriteoffDocument createNewDocumentSpecific(WriteoffDocumentHeader key) {
        return new ProductStockWriteoffDocument("", DateUtils.toDate(key.getDateIncoming()), key.getStoreFrom(), key.getAccountTo());
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }
}
