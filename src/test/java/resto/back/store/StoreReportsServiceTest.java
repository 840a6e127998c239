/*
 * Store reports: after 5 kg of a new goods product are received on a store, storeReports.getStoreTurnoverReport
 * for that store shows them as invoice income and end balance; a saved report layout is added and removed
 * through storeReports and read from the server's list of layouts.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.reports.turnover.StoreTurnoverReport;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.utils.DataSetRow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.eventually;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.uniqueName;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

class StoreReportsServiceTest {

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

        final StoreTurnoverReport report = eventually(() -> op(StoreReportsService.class, "getStoreTurnoverReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "stores", List.of(store),
                "counteragents", null, "category", null, "extendReport", false), r -> row(r, product) != null);
        final DataSetRow row = row(report, product);
        assertNotNull(row, "No row of " + product.getName());
        assertEquals(0, dec("5").compareTo(report.getBigDecimal(row, report.getInvoiceItem().getAmountColumn())));
        assertEquals(0, dec("50").compareTo(report.getBigDecimal(row, report.getInvoiceItem().getSumColumn())));
        assertEquals(0, dec("5").compareTo(report.getBigDecimal(row, report.getEndItem().getAmountColumn())));
    }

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
        op(StoreReportsService.class, "addStoreReportManagerSetup", "name", name, "layout", "<layout/>",
                "user", null, "shared", true, "type", StoreReportManagerSetupType.STORE_TURNOVER);
        assertEquals("<layout/>", savedLayout(name).getLayout());

        op(StoreReportsService.class, "removeStoreReportManagerSetup", "name", name,
                "type", StoreReportManagerSetupType.STORE_TURNOVER);
        assertNull(savedLayout(name));
    }
}
