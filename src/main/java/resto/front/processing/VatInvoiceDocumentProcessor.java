/*
 * Adapts a document processor so that only processDocumentFromFront does any work: every other
 * method of the DocumentProcessor contract throws UnsupportedOperationException. Callers can hand
 * it documents that arrive from the front end, but cannot use it to build headers, documents or
 * items, or to ask for type, conception or tax support.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.config.Conception;
import resto.event.StoreBase;

public class VatInvoiceDocumentProcessor implements DocumentProcessor {

    @Override
    public DocumentHeader getHeader(StoreBase event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument doc, ItemStub stub) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractDocument createNewDocument(DocumentHeader header) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateItem(ProductDocumentItem item, ItemStub stub) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull StoreBase event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentType getDocumentType() {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public Conception getConception() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isZeroItemsAllowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNdsSupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLocalTaxSupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void processDocumentFromFront(AbstractDocument abstractDocument) {
        // new documents coming from the front are marked as processed
        if (abstractDocument.getStatus() == DocumentStatus.NEW) {
            abstractDocument.setStatus(DocumentStatus.PROCESSED);
        }
    }
}
