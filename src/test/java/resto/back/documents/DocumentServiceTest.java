/*
 * The document service's job: an incoming invoice of a new product to a store of the fresh database is
 * numbered (the saved number is taken), saved processed (the store balance grows by its amount and sum), unprocessed (the balance
 * falls back), deleted and restored, all through the RPC servlet. An invoice without supplier or without
 * items is not processed, and a number already taken is refused with another one suggested. The unsaved
 * documents of closed sessions are numbered also in a year that has no numbering states yet.
 */
package resto.back.documents;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.documents.numbering.DocumentNumberingState;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.config.ConfigRpc;
import resto.db.Guid;
import resto.front.processing.PartiallyProcessableDocument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.byId;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newSupplier;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.op;

public class DocumentServiceTest {

    /** A new incoming invoice of amount kg of the product at the price, dated an hour ago. */
    public static IncomingInvoice newInvoice(Product product, Store store, String amount, String price) {
        final String number = op(DocumentService.class, "getNextDocumentNumber",
                "documentType", DocumentType.INCOMING_INVOICE);
        final IncomingInvoice invoice = new IncomingInvoice(new Date(System.currentTimeMillis() - 3600_000L), newSupplier(), number, store);
        final BigDecimal sum = dec(amount).multiply(dec(price));
        invoice.addItem(new IncomingInvoiceItem(invoice, 1, product, store, dec(price), dec(amount), sum,
                product.getMainUnit(), product.getMainUnit()));
        return invoice;
    }

    public static DocumentValidationResult save(AbstractDocument<?> document, DocumentStatus status) {
        document.setStatus(status);
        return op(DocumentService.class, "saveOrUpdateDocument", "document", document);
    }

    public static DocumentStatus status(Guid id) {
        final AbstractDocument<?> document = op(DocumentService.class, "getDocument",
                "docType", DocumentType.INCOMING_INVOICE, "id", id);
        return document.getStatus();
    }

    @Test
    void incomingInvoiceIsProcessedUnprocessedDeletedAndRestored() {
        final Product product = newGoods("invoice-goods");
        final Store store = someStore();
        final IncomingInvoice invoice = newInvoice(product, store, "5", "10");

        final DocumentValidationResult saved = save(invoice, DocumentStatus.PROCESSED);
        assertTrue(saved.isValid(), saved.getErrorMessage());
        assertEquals(invoice.getDocumentNumber(), saved.getDocumentNumber());
        // the saved number is taken: the next one differs
        assertNotEquals(invoice.getDocumentNumber(), op(DocumentService.class, "getNextDocumentNumber",
                "documentType", DocumentType.INCOMING_INVOICE));
        assertEquals(DocumentStatus.PROCESSED, status(invoice.getId()));
        assertEquals(0, dec("50").compareTo(byId(awaitBalance(store, product, "5").getSums(), product)));

        op(DocumentService.class, "undoProcessDocument",
                "documentId", invoice.getId(), "documentType", DocumentType.INCOMING_INVOICE);
        assertEquals(DocumentStatus.NEW, status(invoice.getId()));
        awaitBalance(store, product, "0");

        final Boolean deleted = op(DocumentService.class, "deleteIncomingDocument",
                "documentId", invoice.getId(), "docType", DocumentType.INCOMING_INVOICE);
        assertTrue(deleted);
        assertEquals(DocumentStatus.DELETED, status(invoice.getId()));

        op(DocumentService.class, "unDeleteIncomingDocument",
                "documentId", invoice.getId(), "docType", DocumentType.INCOMING_INVOICE);
        assertEquals(DocumentStatus.NEW, status(invoice.getId()));
    }

    @Test
    void refusesInvoicesThatCannotBeProcessedOrNumbered() {
        final Product product = newGoods("rule-goods");
        final Store store = someStore();

        final IncomingInvoice noSupplier = newInvoice(product, store, "1", "10");
        noSupplier.setSupplier(null);
        noSupplier.setStatus(DocumentStatus.PROCESSED);
        assertFalse(callOp(DocumentService.class, "saveOrUpdateDocument", "document", noSupplier).isSuccess());

        final IncomingInvoice empty = newInvoice(product, store, "1", "10");
        empty.clearItems();
        empty.setStatus(DocumentStatus.PROCESSED);
        assertFalse(callOp(DocumentService.class, "saveOrUpdateDocument", "document", empty).isSuccess());
        awaitBalance(store, product, "0");

        // a number already taken in the year is refused with another one suggested, and nothing is saved
        final IncomingInvoice first = newInvoice(product, store, "1", "10");
        assertTrue(save(first, DocumentStatus.NEW).isValid());
        final IncomingInvoice second = newInvoice(product, store, "1", "10");
        second.setDocumentNumber(first.getDocumentNumber());
        final DocumentValidationResult conflict = op(DocumentService.class, "saveOrUpdateDocumentWithValidation",
                "document", second);
        assertFalse(conflict.isValid());
        assertNotEquals(first.getDocumentNumber(), conflict.getOtherSuggestedNumber());
        assertNull(op(DocumentService.class, "getDocument", "docType", DocumentType.INCOMING_INVOICE, "id", second.getId()));
    }

    @Test
    void nextDocumentNumbersOfOneCallDiffer() {
        final List<String> numbers = op(DocumentService.class, "getNextDocumentNumbers",
                "documentType", DocumentType.OUTGOING_INVOICE, "documentCount", 3);
        assertEquals(3, numbers.size());
        assertEquals(3, new HashSet<>(numbers).size(), numbers.toString());
    }

    @Test
    void documentsOfSessionsAreNumberedInAYearWithoutNumberingStates() {
        final LocalDate day = LocalDate.now().minusDays(1);
        BackRpc.generateSales(day, day, 2, 1, null);
        final List<Guid> sessionIds = BackRpc.rows("select distinct session_id from ItemSaleEvent where date >= ? and date < ?",
                day, day.plusDays(2)).stream().map(row -> Guid.fromString(String.valueOf(row[0]))).collect(Collectors.toList());
        // the numbering states of the sessions' year removed, as in a year no number was drawn in yet
        ConfigRpc.write(() -> {
            new ArrayList<>(ConfigRpc.em().getAll(DocumentNumberingState.class)).stream()
                    .filter(state -> state.getYear() >= day.getYear()).forEach(DocumentNumberingState::delete);
            return null;
        });
        final Collection<PartiallyProcessableDocument<?, ?>> documents =
                BackRpc.call(DocumentService.class, "generateDocumentsForSessions", sessionIds);
        assertFalse(documents.isEmpty());
        documents.forEach(document -> assertFalse(((AbstractDocument<?>) document).getDocumentNumber().isEmpty()));
    }
}
