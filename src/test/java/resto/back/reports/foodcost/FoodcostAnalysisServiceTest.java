/*
 * RPC service "foodcostAnalysis": price dynamics, what-if and could-save analyses over a period without
 * documents give empty results.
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

import org.junit.jupiter.api.Test;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.server;

class FoodcostAnalysisServiceTest {

    @Test
    void analysesOfAnEmptyPeriod() {
        server();
        final Type departments = new TypeToken<Set<DepartmentEntity>>() {}.getType();
        final Set<DepartmentEntity> department = Set.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // a period long before any data of the shared test database
        final Date from = DateUtils.toDate(LocalDate.of(2001, 1, 1));
        final Date middle = new Date(from.getTime() + 10 * DateUtils.MILLIS_PER_DAY);
        final Date to = new Date(from.getTime() + 20 * DateUtils.MILLIS_PER_DAY);
        final FoodcostPricesSource prices = new FoodcostPricesSource(from, to, true, true);
        final Type sources = new TypeToken<Collection<FoodcostTransactionSource>>() {}.getType();
        final List<FoodcostTransactionSource> allSources = List.of(FoodcostTransactionSource.values());

        final String dynamics = call("foodcostAnalysis", "priceDynamics", arg("baseDateFrom", Date.class, from),
                arg("baseDateTo", Date.class, middle), arg("researchDateFrom", Date.class, middle), arg("researchDateTo", Date.class, to),
                arg("departments", departments, department), arg("productGroupFilter", new TypeToken<Collection<Guid>>() {}.getType(), List.of()),
                arg("pricesSource", FoodcostPricesSource.class, prices), arg("transactionSources", sources, allSources),
                arg("expectedLossesPercent", BigDecimal.class, BigDecimal.ONE));
        assertTrue(dynamics.contains("<success>true</success>"), dynamics);

        final String whatIf = call("foodcostAnalysis", "whatIf", arg("dateFrom", Date.class, from), arg("dateTo", Date.class, to),
                arg("departments", departments, department), arg("productFilter", new TypeToken<List<Guid>>() {}.getType(), List.of()),
                arg("dishFilter", new TypeToken<List<Guid>>() {}.getType(), List.of()),
                arg("pricesSource", FoodcostPricesSource.class, prices), arg("transactionSources", sources, allSources));
        assertTrue(whatIf.contains("<records/>") && whatIf.contains("<dishRecords/>"), whatIf);

        final String couldSave = call("foodcostAnalysis", "couldSave", arg("baseDateFrom", Date.class, from),
                arg("baseDateTo", Date.class, middle), arg("researchDateFrom", Date.class, middle), arg("researchDateTo", Date.class, to),
                arg("departments", departments, department), arg("productGroupFilter", new TypeToken<Collection<Guid>>() {}.getType(), List.of()),
                arg("pricesSource", FoodcostPricesSource.class, prices),
                arg("basePricesSource", FoodcostPricesSource.class, new FoodcostPricesSource(from, middle, true, false)));
        assertTrue(couldSave.contains("<success>true</success>"), couldSave);
    }
}
