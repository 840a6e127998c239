/*
 * The group operations of documents, each in a transaction of its own: a saved (new) incoming invoice is
 * processed (the store balance grows), unprocessed (it falls back), deleted and restored through
 * documentGroupOperation, and the result of each holds a valid entry for the document. A document that
 * cannot be processed (no supplier) is reported and stays new while the others of the call are processed.
 */
package resto.back.documents;

import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;

/**
 * Each test works with goods of its own name, so the balances awaited for that product in the
 * store are expected to come only from the invoices saved here.
 */
class DocumentGroupOperationServiceTest {

    /**
     * Requires the map to hold exactly one result and checks that this single entry is valid; the
     * map and the result go into the failure messages, so a failing run shows what the service
     * returned.
     */
    private static void assertValid(Map<Guid, DocumentValidationResult> results, Guid id) {
        assertEquals(1, results.size(), results.toString());
        final DocumentValidationResult result = results.values().iterator().next();
        assertTrue(result.isValid(), result.toString());
    }

    @Test
    void processesUnprocessesDeletesAndRestores() {
        final Product product = newGoods("group-goods");
        final Store store = someStore();
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(product, store, "3", "7");
        // Saved as NEW, so the invoice of 3 units at price 7 does not touch the store balance
        // until the group processing below.
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.NEW).isValid());
        // The same one-entry map of id to type feeds all four group operations, each of which
        // should answer with one valid result.
        final Map<Guid, DocumentType> ids = Map.of(invoice.getId(), DocumentType.INCOMING_INVOICE);

        assertValid(op(DocumentGroupOperationService.class, "processDocuments", "documentIds", ids), invoice.getId());
        assertEquals(DocumentStatus.PROCESSED, DocumentServiceTest.status(invoice.getId()));
        // Processing the invoice of amount 3 brings the product's balance in the store to 3.
        awaitBalance(store, product, "3");

        assertValid(op(DocumentGroupOperationService.class, "undoProcessDocuments", "documentIds", ids), invoice.getId());
        assertEquals(DocumentStatus.NEW, DocumentServiceTest.status(invoice.getId()));
        // Undoing the processing takes the 3 units back out, so the balance returns to 0 along
        // with the NEW status.
        awaitBalance(store, product, "0");

        assertValid(op(DocumentGroupOperationService.class, "deleteIncomingDocuments", "documentIds", ids), invoice.getId());
        assertEquals(DocumentStatus.DELETED, DocumentServiceTest.status(invoice.getId()));

        // Restoring a deleted invoice gives it the NEW status, not PROCESSED, even though it was
        // processed earlier in this test.
        assertValid(op(DocumentGroupOperationService.class, "unDeleteIncomingDocuments", "documentIds", ids), invoice.getId());
        assertEquals(DocumentStatus.NEW, DocumentServiceTest.status(invoice.getId()));
    }

    @Test
    void oneFailingDocumentLeavesTheOthersProcessed() {
        final Product product = newGoods("group-rule-goods");
        final Store store = someStore();
        final IncomingInvoice good = DocumentServiceTest.newInvoice(product, store, "2", "5");
        assertTrue(DocumentServiceTest.save(good, DocumentStatus.NEW).isValid());
        final IncomingInvoice noSupplier = DocumentServiceTest.newInvoice(product, store, "4", "5");
        noSupplier.setSupplier(null);
        // Saving without a supplier is still accepted while the status is NEW; the missing
        // supplier only blocks processing.
        assertTrue(DocumentServiceTest.save(noSupplier, DocumentStatus.NEW).isValid());

        // Both invoices go to one call, and the map answers for each id separately.
        final Map<Guid, DocumentValidationResult> results = op(DocumentGroupOperationService.class, "processDocuments",
                "documentIds", Map.of(good.getId(), DocumentType.INCOMING_INVOICE, noSupplier.getId(), DocumentType.INCOMING_INVOICE));
        assertTrue(results.get(good.getId()).isValid(), results.toString());
        assertFalse(results.get(noSupplier.getId()).isValid(), results.toString());
        assertEquals(DocumentStatus.PROCESSED, DocumentServiceTest.status(good.getId()));
        assertEquals(DocumentStatus.NEW, DocumentServiceTest.status(noSupplier.getId()));
        // Only the good invoice's 2 units reach the balance; had the second one been processed
        // too, its 4 units would make it 6.
        awaitBalance(store, product, "2");
    }
}
