/*
 * RPC service "foodcostAnalysis": the price dynamics of a product bought at 10 in the base period and at 12
 * (of another supplier) in the research period, where 2 kg of it are sold on an outgoing invoice, show both
 * average prices and the amount sold; the could-save analysis of the research period finds the 20 kg bought
 * there at 12 could have cost 10 at the base period's supplier; a what-if analysis over a period without
 * documents gives empty results.
 */
package resto.back.reports.foodcost;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.server;

/**
 * Checks the food cost analysis service against documents the test creates itself. The price
 * dynamics test processes a base incoming invoice dated three days ago, a research invoice dated
 * today, and an outgoing invoice. After the flush it reads price dynamics and could-save results,
 * picking the new product's record out of all records by product id. Both calls share one argument
 * array, and each appends the arguments only it takes. The what-if test runs over a 2001 period
 * and expects both result lists to be written as empty elements.
 */
class FoodcostAnalysisServiceTest {

    @Test
    void priceDynamicsOfAProduct() {
        final Product product = newGoods("foodcost-goods");
        final Store store = someStore();
        final IncomingInvoice baseInvoice = DocumentServiceTest.newInvoice(product, store, "10", "10");
        // Three days ago falls inside the base period (four to two days ago); the research invoice
        // keeps today's date, which lies in the research period.
        baseInvoice.setDateIncoming(daysAgo(3));
        assertTrue(DocumentServiceTest.save(baseInvoice, DocumentStatus.PROCESSED).isValid());
        final IncomingInvoice researchInvoice = DocumentServiceTest.newInvoice(product, store, "20", "12");
        // Each document must be valid once processed, or the periods below would lack the data the
        // figures rely on.
        assertTrue(DocumentServiceTest.save(researchInvoice, DocumentStatus.PROCESSED).isValid());
        assertTrue(DocumentServiceTest.save(OutgoingInvoiceServiceTest.newOutgoing(product, store, "2", "40"), DocumentStatus.PROCESSED).isValid());
        BackRpc.awaitFlush();

        final Date researchFrom = daysAgo(1);
        // The research period ends a day after now, so documents dated today fall inside it.
        final Date researchTo = new Date(System.currentTimeMillis() + DateUtils.MILLIS_PER_DAY);
        final String[] periods = {arg("baseDateFrom", Date.class, daysAgo(4)), arg("baseDateTo", Date.class, daysAgo(2)),
                arg("researchDateFrom", Date.class, researchFrom), arg("researchDateTo", Date.class, researchTo),
                arg("departments", new TypeToken<Set<DepartmentEntity>>() {}.getType(), Set.of(store.getCorporatedParent().getDepartment())),
                arg("productGroupFilter", new TypeToken<Collection<Guid>>() {}.getType(), null),
                arg("pricesSource", FoodcostPricesSource.class, new FoodcostPricesSource(researchFrom, researchTo, true, true))};
        // ArrayUtils.addAll appends all transaction sources and a 1 percent expected loss to the
        // shared period arguments.
        final FoodcostPriceDynamicsData dynamics = call(FoodcostPriceDynamicsData.class, "foodcostAnalysis", "priceDynamics",
                ArrayUtils.addAll(periods, arg("transactionSources", new TypeToken<Collection<FoodcostTransactionSource>>() {}.getType(),
                        List.of(FoodcostTransactionSource.values())), arg("expectedLossesPercent", BigDecimal.class, BigDecimal.ONE)));
        // orElseThrow fails the test when the new product has no record.
        final FoodcostPriceDynamicsRecord record = dynamics.getRecords().stream()
                .filter(r -> product.getId().equals(r.getProduct().getId())).findFirst().orElseThrow();
        assertEquals(0, dec("10").compareTo(record.getAveragePriceBasePeriod()), record.toString());
        assertEquals(0, dec("12").compareTo(record.getAveragePriceResearchPeriod()), record.toString());
        // Only the 2 kg of the outgoing invoice count as sold in the research period.
        assertEquals(0, dec("2").compareTo(record.getAmountResearchPeriod()), record.toString());

        // the base period's invoice prices recommend its supplier at 10
        final FoodcostCouldSaveData couldSave = call(FoodcostCouldSaveData.class, "foodcostAnalysis", "couldSave", ArrayUtils.add(
                periods, arg("basePricesSource", FoodcostPricesSource.class, new FoodcostPricesSource(daysAgo(4), daysAgo(2), true, false))));
        final FoodcostCouldSaveRecord saving = couldSave.getRecords().stream()
                .filter(r -> product.getId().equals(r.getProduct().getId())).findFirst().orElseThrow();
        // The recommended supplier is the base invoice's supplier, and the current supplier is the
        // research invoice's supplier.
        assertEquals(baseInvoice.getSupplier().getId(), saving.getSupplier().getId());
        assertEquals(researchInvoice.getSupplier().getId(), saving.getCurrentSuppliers().iterator().next().getId());
        assertEquals(0, dec("20").compareTo(saving.getPurchaseAmount()), saving.toString());
        assertEquals(0, dec("12").compareTo(saving.getAveragePurchasePrice()), saving.toString());
        assertEquals(0, dec("10").compareTo(saving.getSupplierAveragePrice()), saving.toString());
        // The economy is the amount times the price difference: 20 × (12 − 10) = 40.
        assertEquals(0, dec("40").compareTo(saving.getPossibleEconomy()), saving.toString());
    }

    @Test
    void whatIfOfAnEmptyPeriod() {
        // The server must be running before first reads its departments.
        server();
        final Type departments = new TypeToken<Set<DepartmentEntity>>() {}.getType();
        final Set<DepartmentEntity> department = Set.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // a period long before any data of the shared test database
        final Date from = DateUtils.toDate(LocalDate.of(2001, 1, 1));
        // The period covers the 20 days that follow 1 January 2001.
        final Date to = new Date(from.getTime() + 20 * DateUtils.MILLIS_PER_DAY);
        final FoodcostPricesSource prices = new FoodcostPricesSource(from, to, true, true);
        final Type sources = new TypeToken<Collection<FoodcostTransactionSource>>() {}.getType();
        final List<FoodcostTransactionSource> allSources = List.of(FoodcostTransactionSource.values());

        // Empty product and dish filters are sent, together with every transaction source.
        final String whatIf = call("foodcostAnalysis", "whatIf", arg("dateFrom", Date.class, from), arg("dateTo", Date.class, to),
                arg("departments", departments, department), arg("productFilter", new TypeToken<List<Guid>>() {}.getType(), List.of()),
                arg("dishFilter", new TypeToken<List<Guid>>() {}.getType(), List.of()),
                arg("pricesSource", FoodcostPricesSource.class, prices), arg("transactionSources", sources, allSources));
        // Both lists must be present and empty, written as self-closing elements.
        assertTrue(whatIf.contains("<records/>") && whatIf.contains("<dishRecords/>"), whatIf);
    }
}
