/*
 * Store reports: after 5 kg of a new goods product are received on a store at 10, storeReports.getStoreTurnoverReport
 * for that store shows them as invoice income and end balance, getIncomingInvoiceReport by product shows their amount
 * and sum, and getCounteragentReport of the new supplier shows the sum as its credit; getChequeReport by day counts
 * the orders and guests of a day of generated sales; getCustomStoreOperationsReport by cooking place shows the cooking
 * place of goods sold; a saved report layout is added and removed through storeReports and read from the server's
 * list of layouts.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.reports.RestoReport;
import resto.back.reports.cheque_report.ChequeReport;
import resto.back.reports.cheque_report.ChequeReportDetalizationType;
import resto.back.reports.cheque_report.ChequeReportOrderType;
import resto.back.reports.counteragent.CounteragentReport;
import resto.back.reports.invoice_report.InvoiceReport;
import resto.back.reports.invoice_report.InvoiceReportGroupType;
import resto.back.reports.store_operations.StoreOperationsDetalization;
import resto.back.reports.store_operations.StoreOperationsReport;
import resto.back.reports.store_operations.StoreOperationsReportFilter;
import resto.back.reports.store_operations.StoreOperationsReportGrouping;
import resto.back.reports.store_operations.StoreOperationsReportItem;
import resto.back.reports.turnover.StoreTurnoverReport;
import resto.config.CookingPlaceType;
import resto.config.Group;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.utils.DataSetRow;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.eventually;
import static resto.back.store.StoreRpc.fixture;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.uniqueName;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.newOutgoing;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

class StoreReportsServiceTest {

    /**
     * Finds the row whose product cell holds an entity with the product's id; the instanceof check
     * skips rows whose product cell is not an entity, and null is returned when no row matches,
     * which lets eventually try again.
     */
    private static DataSetRow row(StoreTurnoverReport report, Product product) {
        return report.getRows().stream()
                .filter(r -> report.getValue(r, report.getProductColumn()) instanceof Entity
                        && ((Entity) report.getValue(r, report.getProductColumn())).getId().equals(product.getId()))
                .findFirst().orElse(null);
    }

    @Test
    void turnoverReportShowsReceivedGoods() {
        final Product product = newGoods("turnover-goods");
        final Store store = someStore();
        receive(product, store, "5", "10");

        // The report is requested again through eventually until the product's row appears; the
        // period from one day ago to now covers the receipt made just before.
        final StoreTurnoverReport report = eventually(() -> op(StoreReportsService.class, "getStoreTurnoverReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "stores", List.of(store),
                "counteragents", null, "category", null, "extendReport", false), r -> row(r, product) != null);
        final DataSetRow row = row(report, product);
        assertNotNull(row, "No row of " + product.getName());
        // 5 received at 10 gives an invoice income of amount 5 and sum 5 × 10 = 50; with no other
        // movement of this new product, the end balance equals the income, 5.
        assertEquals(0, dec("5").compareTo(report.getBigDecimal(row, report.getInvoiceItem().getAmountColumn())));
        assertEquals(0, dec("50").compareTo(report.getBigDecimal(row, report.getInvoiceItem().getSumColumn())));
        assertEquals(0, dec("5").compareTo(report.getBigDecimal(row, report.getEndItem().getAmountColumn())));
    }

    @Test
    void turnoverReportWithNoCounteragentsShowsReceivedGoods() {
        final Product product = newGoods("turnover-no-counteragents");
        final Store store = someStore();
        receive(product, store, "2", "10");

        // an empty counteragent set filters no products out, as no set does
        final StoreTurnoverReport report = eventually(() -> op(StoreReportsService.class, "getStoreTurnoverReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "stores", List.of(store),
                "counteragents", Set.of(), "category", null, "extendReport", false), r -> row(r, product) != null);
        // Only checks that the row is present: passing an empty set of counteragents must not drop
        // the product.
        assertNotNull(row(report, product), "No row of " + product.getName());
    }

    /** The rows of the report, each as a map from column code to value. */
    private static List<Map<String, Object>> rows(RestoReport report) {
        // Rows are keyed by column code, so the tests pick values by code and not by column
        // position; if two columns share a code, the later one wins.
        return report.getRows().stream().map(row -> {
            final Map<String, Object> values = new HashMap<>();
            report.getReportColumns().forEach(column -> values.put(column.getCode(), report.getValue(row, column)));
            return values;
        }).collect(Collectors.toList());
    }

    /**
     * Casts to BigDecimal and compares by value, so a difference in scale is ignored; the value is
     * shown if the check fails.
     */
    private static void assertSum(String expected, Object value) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) value), String.valueOf(value));
    }

    @Test
    void invoiceAndCounteragentReportsShowReceivedGoods() {
        final Product product = newGoods("invoice-report-goods");
        final Store store = someStore();
        // The invoice is saved as PROCESSED through the document service; isValid confirms that
        // the server accepted the save.
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(product, store, "5", "10");
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.PROCESSED).isValid());

        // Rows hold plain values, not entities, so they are matched by the product's name, which
        // uniqueName makes distinct.
        final Predicate<Map<String, Object>> productRow = v -> product.getName().equals(v.get("product"));
        final InvoiceReport byProduct = eventually(() -> op(StoreReportsService.class, "getIncomingInvoiceReport",
                "dateInterval", new DateInterval(daysAgo(1), new Date()), "stores", List.of(store),
                "groupType", InvoiceReportGroupType.PRODUCT), r -> rows(r).stream().anyMatch(productRow));
        // The amount 5 and the sum 5 × 10 = 50 come from the single receipt of this product.
        final Map<String, Object> received = rows(byProduct).stream().filter(productRow).findFirst().orElseThrow();
        assertSum("5", received.get("amount"));
        assertSum("50", received.get("sum"));

        // This call is not wrapped in eventually; it asks for the report of the invoice's supplier
        // over the last day.
        final CounteragentReport supplier = op(StoreReportsService.class, "getCounteragentReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "user", invoice.getSupplier());
        final List<Map<String, Object>> supplierRows = rows(supplier);
        // Exactly two rows are expected: the first carries the invoice's 50 as credit, and the
        // second carries a balance of -50.
        assertEquals(2, supplierRows.size(), supplierRows.toString());
        assertSum("50", supplierRows.get(0).get("credit"));
        assertSum("-50", supplierRows.get(1).get("balance"));
    }

    @Test
    void chequeReportCountsOrdersAndGuestsOfDay() {
        // a day of its own: 7 generated orders of 2 guests each
        final LocalDate day = LocalDate.now().minusDays(15 + ThreadLocalRandom.current().nextInt(10));
        // The server page generates sales for that single day, 7 per day with 1 dish per cheque;
        // the body must report one generated session before the report is requested.
        final HttpResponse<String> generated = fixture().get("/replicationAttack.jsp", Map.of(
                "dateFrom", day.toString(), "dateTo", day.toString(), "salesPerDay", "7", "dishesPerCheque", "1"));
        assertTrue(generated.body().contains("1 sessions generated"), generated.body());
        final EntityManager em = entityManager();
        // Every Group the server holds is copied into a set and passed, so the report is not
        // limited to some of them.
        final Set<Group> groups = em.callTransactedReadonly(() -> Set.copyOf(em.getAll(Group.class)));

        // The call is repeated until the report has more than one row; the day's row is then taken
        // as the first one.
        final ChequeReport report = eventually(() -> op(StoreReportsService.class, "getChequeReport",
                "dateInterval", new DateInterval(DateUtils.toDate(day), DateUtils.toDate(day)),
                "detalization", ChequeReportDetalizationType.DAY, "ordersType", ChequeReportOrderType.BOTH,
                "groups", groups), r -> rows(r).size() > 1);
        final Map<String, Object> dayRow = rows(report).get(0);
        // The date column is read under the null key, which HashMap allows; with DAY detailing, it
        // holds the generated day.
        assertEquals(DateUtils.toDate(day), dayRow.get(null));
        assertSum("7", dayRow.get("cheque_count"));
        // 7 orders of 2 guests each give 14 guests, and 14 / 7 gives the average of 2.
        assertSum("14", dayRow.get("guest_count"));
        assertSum("2", dayRow.get("avg_guest_count"));
    }

    @Test
    void operationsByCookingPlaceShowTheCookingPlace() {
        final Product product = newGoods("cooking-place");
        final Store store = someStore();
        final EntityManager em = entityManager();
        // Takes the first cooking place type that is not deleted; if there is none, orElseThrow
        // fails the test.
        final CookingPlaceType place = em.callTransactedReadonly(() -> em.getAll(CookingPlaceType.class).stream()
                .filter(type -> !type.isDeleted()).findFirst().orElseThrow());
        // The place is set on the server's product instance in a write transaction before any
        // goods are received or sold.
        em.runTransacted(() -> em.getStrict(Product.class, product.getId()).setPlaceType(place));
        receive(product, store, "3", "10");
        // Selling 2 of the 3 received at 40 through a processed outgoing invoice gives the report
        // an outgoing item next to the incoming one.
        assertTrue(DocumentServiceTest.save(newOutgoing(product, store, "2", "40"), DocumentStatus.PROCESSED).isValid());

        // The filter limits the report to this store and this product; the grouping details it by
        // store, product and cooking place.
        final StoreOperationsReportFilter filter = new StoreOperationsReportFilter();
        filter.getPrimaryStores().add(store);
        filter.getProducts().add(product);
        final StoreOperationsReportGrouping grouping = new StoreOperationsReportGrouping();
        grouping.getDetalizations().addAll(Set.of(StoreOperationsDetalization.STORE, StoreOperationsDetalization.PRODUCT,
                StoreOperationsDetalization.COOKING_PLACE));
        // Repeated until an outgoing item appears, since the sale is the last document saved.
        final StoreOperationsReport report = eventually(() -> op(StoreReportsService.class, "getCustomStoreOperationsReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "filter", filter, "grouping", grouping), r -> r.getItems().stream().anyMatch(i -> !i.isIncoming()));
        // the goods sold went to the buyer's side, which the cooking place reads
        final StoreOperationsReportItem sold = report.getItems().stream().filter(i -> !i.isIncoming()).findFirst().orElseThrow();
        // A null cooking place is compared as null, so a missing place fails as a mismatch instead
        // of a NullPointerException.
        assertEquals(place.getId(), sold.getCookingPlaceType() == null ? null : sold.getCookingPlaceType().getId());
    }

    /**
     * Searches every saved setup list for the name under STORE_TURNOVER, using an empty map where
     * a list has no such type; it returns null when none has it, which the removal check relies
     * on.
     */
    private static StoreReportManagerSetup savedLayout(String name) {
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getAll(StoreReportManagerSetupList.class).stream()
                .map(list -> list.getList().getOrDefault(StoreReportManagerSetupType.STORE_TURNOVER, Map.of()).get(name))
                .filter(setup -> setup != null)
                .findFirst().orElse(null));
    }

    @Test
    void reportLayoutIsAddedAndRemoved() {
        final String name = uniqueName("layout");
        // The layout is added as shared with no user; "<layout/>" is the text read back
        // afterwards.
        op(StoreReportsService.class, "addStoreReportManagerSetup", "name", name, "layout", "<layout/>",
                "user", null, "shared", true, "type", StoreReportManagerSetupType.STORE_TURNOVER);
        assertEquals("<layout/>", savedLayout(name).getLayout());

        op(StoreReportsService.class, "removeStoreReportManagerSetup", "name", name,
                "type", StoreReportManagerSetupType.STORE_TURNOVER);
        assertNull(savedLayout(name));
    }
}
