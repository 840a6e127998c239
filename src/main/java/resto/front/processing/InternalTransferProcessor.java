/*
 * Builds internal transfer documents from sale events through the hooks of
 * AbstractStorePairDocumentProcessor. getHeader turns an event into an InternalTransferHeader key,
 * createNewDocumentSpecific opens a new InternalTransfer for a key, and createNewItem adds one
 * ItemStub to it as a line. NDS is switched off, so item stubs filled for this processor keep a
 * zero NDS rate.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Создание документов вн. перемещения
 */
@DataClass
public class InternalTransferProcessor extends AbstractStorePairDocumentProcessor<InternalTransferHeader, InternalTransferItem, InternalTransfer> {

    @Override
    public InternalTransferHeader getHeader(ItemSaleEvent event) {
        // The event's own store becomes the source and its getStoreTo the destination. The
        // incoming date comes from SessionWriteoffHelper for this processor's document type.
        return new InternalTransferHeader(SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()),
                event.getConception(), event.getOrRetrieveStore(), event.getStoreTo(), event.getSessionId());
    }

    @Override
    public InternalTransferItem createNewItem(InternalTransfer document, ItemStub stub) {
        return document.addItem(stub.getProduct(), stub.getAmount());
    }

    @Override
    @NotNull
    public InternalTransfer createNewDocumentSpecific(InternalTransferHeader key) {
        // The header's ZonedDateTime is converted to the Date the document constructor takes, and
        // the stores are passed in the same from/to order.
        return new InternalTransfer(DateUtils.toDate(key.getDateIncoming()), "", key.getStoreFrom(), key.getStoreTo());
    }

    @Override
    @NotNull
    public DocumentType getDocumentType() {
        return DocumentType.INTERNAL_TRANSFER;
    }

    @Override
    public boolean isNdsSupported() {
        // Returning false makes ItemStub.setNdsPercentIfSupported ignore any rate it is given.
        return false;
    }
}
