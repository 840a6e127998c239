/*
 * RPC service "purchasingReport": a processed incoming invoice of a new supplier makes one record of its
 * product, amount and sum in the report of its period filtered by that supplier; a supplier without invoices
 * gets an empty report.
 */
package resto.back.reports.purchasing;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.eventually;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newSupplier;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;

class PurchasingReportServiceTest {

    /**
     * Generic collection type of the report records, captured by an anonymous TypeToken subclass
     * so the element type is not erased; call uses it to convert the RPC result.
     */
    private static final Type RECORDS = new TypeToken<Collection<PurchasingReportRecord>>() {}.getType();

    /**
     * Calls buildReport of the "purchasingReport" service for the period from..to, with a
     * suppliers set of exactly this one supplier and the stores argument sent as null; Set.of
     * throws a NullPointerException for a null supplier.
     */
    private static Collection<PurchasingReportRecord> report(Date from, Date to, User supplier) {
        return call(RECORDS, "purchasingReport", "buildReport", arg("dateFrom", Date.class, from), arg("dateTo", Date.class, to),
                arg("suppliers", new TypeToken<Set<User>>() {}.getType(), Set.of(supplier)),
                arg("stores", new TypeToken<Set<Store>>() {}.getType(), null));
    }

    @Test
    void reportOfTheInvoicesOfASupplier() {
        final Product product = newGoods("purchased");
        final Store store = someStore();
        final User supplier = newSupplier();
        // The invoice number is asked from the server for the INCOMING_INVOICE type; the record
        // found later must carry this same number.
        final String number = op(DocumentService.class, "getNextDocumentNumber", "documentType", DocumentType.INCOMING_INVOICE);
        // Dated one hour back, so the invoice falls inside the one-day window ending at the moment
        // taken below, after the save.
        final IncomingInvoice invoice = new IncomingInvoice(new Date(System.currentTimeMillis() - 3600_000L), supplier, number, store);
        // Price 10 times amount 5 gives sum 50, the amount and sum the assertions below expect;
        // the product's main unit is passed for both unit arguments.
        invoice.addItem(new IncomingInvoiceItem(invoice, 1, product, store, dec("10"), dec("5"), dec("50"),
                product.getMainUnit(), product.getMainUnit()));
        // The header above ties the record to a processed invoice, so the status is set before the
        // document is saved.
        invoice.setStatus(DocumentStatus.PROCESSED);
        op(DocumentService.class, "saveOrUpdateDocument", "document", invoice);

        final Date to = new Date();
        // The window is [now minus 24 h, now], and the invoice time (now minus 1 h) lies inside
        // it.
        final Date from = new Date(to.getTime() - DateUtils.MILLIS_PER_DAY);
        // The call is repeated until it returns a non-empty collection, because the record need
        // not be there right after the save.
        final Collection<PurchasingReportRecord> records = eventually(() -> report(from, to, supplier), r -> !r.isEmpty());
        assertEquals(1, records.size(), records.toString());
        final PurchasingReportRecord record = records.iterator().next();
        assertEquals(product.getId(), record.getProduct().getId());
        assertEquals(number, record.getDocumentNumber());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 5
        // and 5.000 would differ.
        assertEquals(0, dec("5").compareTo(record.getAmount()));
        assertEquals(0, dec("50").compareTo(record.getSum()));

        // A newly made supplier has no invoices, so the same period gives no records.
        assertTrue(report(from, to, newSupplier()).isEmpty());
    }
}
