/*
 * Closing of automatic stock write-offs: the nightly task (the Spring bean the task scheduler runs through
 * executeWithTracking) makes an automatic, locked stock write-off of yesterday editable and leaves one of
 * today locked.
 */
package resto.front.processing;

import java.util.Date;

import org.junit.jupiter.api.Test;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.ProductStockWriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;

/**
 * Saves locked automatic write-offs dated around today's start, runs the closing task once
 * directly, and reads each document back through DocumentService to see whether it became
 * editable. lockedWriteoff and editable share the StoreRpc entity manager, store and operation
 * helpers. The task is run only after all documents of a case are saved.
 */
class ProductStockWriteoffDocumentClosingTaskTest {

    /**
     * Builds and saves a NEW write-off that takes the next number for its type and is flagged
     * automatic and not editable, which is the state the task acts on.
     */
    private static ProductStockWriteoffDocument lockedWriteoff(Date date) {
        final EntityManager em = entityManager();
        // The expense account is read in a readonly transaction because it comes from the cafe's
        // accounts.
        final Account expense = em.callTransactedReadonly(() -> CafeSetup.getCafe().getAccounts().getOtherExpense());
        final String number = op(DocumentService.class, "getNextDocumentNumber", "documentType", DocumentType.WRITEOFF_DOCUMENT);
        final ProductStockWriteoffDocument document = new ProductStockWriteoffDocument(number, date, someStore(), expense);
        document.setAutomatic(true);
        document.setEditable(false);
        assertTrue(DocumentServiceTest.save(document, DocumentStatus.NEW).isValid());
        return document;
    }

    private static boolean editable(ProductStockWriteoffDocument document) {
        final AbstractDocument<?> read = op(DocumentService.class, "getDocument",
                "docType", document.getType(), "id", document.getId());
        // Reads the stored copy, not the local instance, because the task works on what is in the
        // database.
        return ((ProductStockWriteoffDocument) read).isEditable();
    }

    @Test
    void reopensAutomaticWriteoffsOfPastDays() {
        // One hour before today's start, for example 23:00 of the previous day, so the document
        // falls on yesterday.
        final ProductStockWriteoffDocument yesterday = lockedWriteoff(new Date(DateUtils.toStartOfTheDay(new Date()).getTime() - 3600_000L));
        // Dated now, which puts the document on today; it must stay locked.
        final ProductStockWriteoffDocument today = lockedWriteoff(new Date());
        assertFalse(editable(yesterday));

        RestoServiceLocator.get(ProductStockWriteoffDocumentClosingTask.class).executeWithTracking();

        assertTrue(editable(yesterday));
        assertFalse(editable(today));
    }

    @Test
    void reopensAutomaticWriteoffOfTomorrowMidnight() {
        // Dated exactly at the start of the next day, the boundary case of this test.
        final ProductStockWriteoffDocument tomorrow = lockedWriteoff(DateUtils.toStartOfTheNextDay(new Date()));

        RestoServiceLocator.get(ProductStockWriteoffDocumentClosingTask.class).executeWithTracking();

        assertTrue(editable(tomorrow));
    }
}
