/*
 * Alcohol sales: 2 kg of a new goods product with a percentage of alcohol, received on a store, are written
 * off by a processed write-off document; alcohol.buildAlcoholSalesReportByPercentageOfAlcohol for that store
 * lists the write-off with its amount, and leaves it out when another sale document is asked for.
 */
package resto.back.store.alcohol;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.accounting.Account;
import resto.back.reports.alcohol.AlcoholSalesReport;
import resto.back.reports.alcohol.AlcoholSalesReportItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.eventually;
import static resto.back.store.StoreRpc.kilogram;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.uniqueName;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

/**
 * Each test works on products, stores and documents it creates itself, so its assertions do not
 * depend on what earlier runs left on the server.
 */
class AlcoholServiceTest {

    /**
     * Asks for the report over the last day up to now and for the one store only; a null
     * saleDocumentIds puts no document filter on it, which is how the write-off is expected to
     * show up, while a set of ids keeps only sales from those documents.
     */
    private static AlcoholSalesReport report(Store store, Set<Guid> saleDocumentIds) {
        return op(AlcoholService.class, "buildAlcoholSalesReportByPercentageOfAlcohol",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "storeIds", Set.of(store.getId()),
                "saleDocumentIds", saleDocumentIds);
    }

    /**
     * Picks the report line by product id rather than by object, since the report carries its own
     * Product instances; returns null when the product is missing, which both the retry predicate
     * and the final assertNull rely on.
     */
    private static AlcoholSalesReportItem sale(AlcoholSalesReport report, Product product) {
        return report.getItems().stream()
                .filter(i -> i.getProduct().getId().equals(product.getId()))
                .findFirst().orElse(null);
    }

    @Test
    void salesReportListsWrittenOffAlcohol() {
        // The unique name and second value let the product be created again on every run without
        // clashing with earlier ones.
        final Product product = new Product(Guid.next(), ProductType.GOODS, uniqueName("vodka"), kilogram(), uniqueName("N"));
        // Set before createProduct so the product is stored with the flag already on.
        product.setIsPercentageOfAlcoholApplicable(true);
        op(ProductsService.class, "createProduct",
                "product", new ByValue<>(product), "overrideFastCode", true, "overrideCode", true);
        final Store store = someStore();
        // Puts 5 kg on the store first so the 2 kg write-off has stock to take.
        receive(product, store, "5", "10");

        final EntityManager em = entityManager();
        // The write-off is charged to the cafe's other-expense account, read inside a read-only
        // transaction.
        final Account expense = em.callTransactedReadonly(() -> CafeSetup.getCafe().getAccounts().getOtherExpense());
        final String number = op(DocumentService.class, "getNextDocumentNumber", "documentType", DocumentType.WRITEOFF_DOCUMENT);
        // Dated ten minutes back (600 000 ms), which keeps it inside the report window of
        // daysAgo(1) to now that is computed later.
        final WriteoffDocument writeoff = new WriteoffDocument(number, new Date(System.currentTimeMillis() - 600_000L), store, expense);
        writeoff.addItem(product, dec("2"));
        assertTrue(DocumentServiceTest.save(writeoff, DocumentStatus.PROCESSED).isValid());
        // 5 - 2 = 3 kg; waiting for that balance shows the write-off has been applied before the
        // report is asked for.
        awaitBalance(store, product, "3");

        // The report is retried until the product appears in it; if it never does, item stays null
        // and the next assertion fails with the product name.
        final AlcoholSalesReportItem item = sale(eventually(() -> report(store, null), r -> sale(r, product) != null), product);
        assertNotNull(item, "No alcohol sale of " + product.getName());
        // compareTo ignores scale, so 2 and 2.000 both pass.
        assertEquals(0, dec("2").compareTo(item.getAmount()), item.getAmount().toString());

        // A random id matches no document, so filtering by it must drop the write-off.
        assertNull(sale(report(store, Set.of(Guid.next())), product));
    }
}
