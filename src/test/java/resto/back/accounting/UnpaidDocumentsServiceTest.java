/*
 * The "UnpaidDocuments" RPC service: a processed incoming invoice of a supplier is listed as unpaid with
 * its whole sum to pay, and a supplier without documents has none; payments recorded against the invoice
 * (one a transaction, or grouped by supplier) lower its sum to pay down to zero.
 */
package resto.back.accounting;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.IncomingInvoice;
import resto.back.store.InvoicePaymentItem;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newSupplier;
import static resto.back.store.StoreRpc.someStore;

class UnpaidDocumentsServiceTest {

    /**
     * One day in milliseconds, used to open the search window a day either side of now.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void listsProcessedInvoiceAsUnpaid() {
        BackRpc.fixture();
        // The expected sum to pay of 50 is 5 × 10 from these two quantities.
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(newGoods("unpaid-goods"), someStore(), "5", "10");
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.PROCESSED).isValid());
        BackRpc.awaitFlush();

        // The window runs from a day before now to a day after.
        final Date from = new Date(System.currentTimeMillis() - DAY);
        final Date to = new Date(System.currentTimeMillis() + DAY);
        final Map<AbstractInvoiceDocument, DocumentPaymentInfo> unpaid = BackRpc.call(UnpaidDocumentsService.class,
                "getUnpaidInvoicesByDepartments", from, to, invoice.getSupplier(), null, false);
        // Exactly one unpaid document is expected for this invoice's supplier in the window, and
        // it must be this invoice.
        assertEquals(1, unpaid.size(), unpaid.toString());
        final Map.Entry<AbstractInvoiceDocument, DocumentPaymentInfo> entry = unpaid.entrySet().iterator().next();
        assertEquals(invoice.getId(), entry.getKey().getId());
        assertEquals(0, dec("50").compareTo(entry.getValue().getSumToPay()), entry.getValue().toString());

        // A newly made supplier has no documents, so the map must be empty.
        final Map<?, ?> none = BackRpc.call(UnpaidDocumentsService.class,
                "getAllUnpaidDocuments", from, to, newSupplier(), null, false);
        assertTrue(none.isEmpty(), none.toString());
    }

    @Test
    void paymentsLowerSumToPayDownToZero() {
        BackRpc.fixture();
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(newGoods("paid-goods"), someStore(), "5", "10");
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.PROCESSED).isValid());
        // The payments are drawn on the cafe's cash-assets account.
        final Account cash = CafeSetup.getCafe().getAccounts().getCashAssets();
        final Date from = new Date(System.currentTimeMillis() - DAY);
        final Date to = new Date(System.currentTimeMillis() + DAY);

        // One payment item of 20, with the flag false, must yield exactly one transaction.
        final List<AccountingTransaction> paid = BackRpc.call(UnpaidDocumentsService.class, "setPaymentsForInvoices",
                List.of(new InvoicePaymentItem(invoice, dec("20"), cash, new Date(), null)), false);
        assertEquals(1, paid.size());
        BackRpc.awaitFlush();
        final Map<AbstractInvoiceDocument, DocumentPaymentInfo> unpaid = BackRpc.call(UnpaidDocumentsService.class,
                "getUnpaidInvoicesByDepartments", from, to, invoice.getSupplier(), null, false);
        // 50 − 20 = 30 is left to pay.
        assertEquals(0, dec("30").compareTo(unpaid.values().iterator().next().getSumToPay()), unpaid.toString());

        // The remaining 30 is paid with the flag true.
        BackRpc.call(UnpaidDocumentsService.class, "setPaymentsForInvoices",
                List.of(new InvoicePaymentItem(invoice, dec("30"), cash, new Date(), null)), true);
        BackRpc.awaitFlush();
        final Map<AbstractInvoiceDocument, DocumentPaymentInfo> paidUp = BackRpc.call(UnpaidDocumentsService.class,
                "getUnpaidInvoicesByDepartments", from, to, invoice.getSupplier(), null, false);
        // signum 0 means zero whatever the scale, for example 0.00.
        assertEquals(0, paidUp.values().iterator().next().getSumToPay().signum(), paidUp.toString());
    }
}
