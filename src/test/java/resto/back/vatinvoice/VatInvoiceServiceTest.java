/*
 * The "vatinvoice" RPC service: the report of a period and the orders of a session without invoices are
 * empty, and no duplicate is printed for an unknown invoice.
 */
package resto.back.vatinvoice;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.vatinvoice.dto.VatInvoicePrintData;
import resto.back.vatinvoice.dto.VatInvoiceReportData;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VatInvoiceServiceTest {

    @Test
    void reportsNothingWithoutInvoices() {
        BackRpc.fixture();
        final Date from = new Date(System.currentTimeMillis() - 86_400_000L);
        final VatInvoiceReportData report = BackRpc.call(VatInvoiceService.class, "createInvoicesReport",
                from, new Date(), List.of(Guid.next()), null, true);
        assertTrue(report.getItems().isEmpty());
        assertTrue(report.getDetailedItems().isEmpty());
        final Collection<?> orders = BackRpc.call(VatInvoiceService.class, "getOrdersWithVatInvoiceData", List.of(Guid.next()));
        assertTrue(orders.isEmpty());
        final VatInvoicePrintData duplicate = BackRpc.call(VatInvoiceService.class, "printInvoiceDuplicate",
                List.of(Guid.next()));
        assertTrue(duplicate.getDuplicatedInvoices().isEmpty());
    }
}
