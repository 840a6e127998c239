/*
 * RPC service "accounting_reports": the balance report and the profit and loss report are built for a
 * department, under their localized names. A date range split at a strict bound (as at the period start) keeps
 * that date on one side only.
 */
package resto.back.reports;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.accounting.dao.pnl.PnLSelectionType;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.index.IntervalCriteria;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DayTime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.server;

/**
 * Calls the accounting reports service on the shared test server and checks its XML answers. It
 * also checks how intervals intersect at strict bounds. The report test starts the server and
 * takes the first department that is not deleted. Each argument goes through ServerCalls.arg with
 * an explicit type, using Guava TypeToken for generic collections, so that a collection is written
 * with its element type. Both reports are checked only by the report name found in the answer
 * body.
 */
class AccountingReportsServiceTest {

    @Test
    void balanceAndProfitAndLoss() {
        server();
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date today = new Date();
        // "A month ago" is taken as 30 whole days before now, in milliseconds.
        final Date monthAgo = new Date(today.getTime() - 30 * DateUtils.MILLIS_PER_DAY);

        // Balance as of today, detailed by month from a month ago, for a one-element collection of
        // departments.
        final String balance = call("accounting_reports", "selectBalance", arg("dateAt", DateInfo.class, DateInfo.of(today)),
                arg("department", new TypeToken<Collection<DepartmentEntity>>() {}.getType(), List.of(department)),
                arg("detalization", DateDetalization.class, DateDetalization.MONTH),
                arg("detalizationFrom", DateInfo.class, DateInfo.of(monthAgo)));
        assertTrue(balance.contains("<reportName>Balance report</reportName>"), balance);

        // The type is declared as a Set to match the HashSet passed as the departments argument.
        final Type departments = new TypeToken<Set<DepartmentEntity>>() {}.getType();
        // Profit and loss per day from a month ago to today, with business days starting at
        // DayTime.ZERO. No conception filter is given (null), null conceptions are included and
        // not spread, and rows are selected by date, then by department.
        final String profitAndLoss = call("accounting_reports", "selectProfitAndLossByDateDepartmentConception",
                arg("dateFrom", DateInfo.class, DateInfo.of(monthAgo)), arg("dateTo", DateInfo.class, DateInfo.of(today)),
                arg("detalization", DateDetalization.class, DateDetalization.DAY),
                arg("businessDateSettings", BusinessDateSettings.class, new BusinessDateSettings(DayTime.ZERO)),
                arg("departments", departments, new HashSet<>(List.of(department))),
                arg("conceptions", new TypeToken<Collection<Conception>>() {}.getType(), null),
                arg("spreadNullConception", boolean.class, false), arg("includeRevenuePercent", boolean.class, true),
                arg("includeNullConception", boolean.class, true), arg("mergeEmptyConceptions", boolean.class, false),
                arg("selection", new TypeToken<List<PnLSelectionType>>() {}.getType(), List.of(PnLSelectionType.DATE, PnLSelectionType.DEPARTMENT)));
        // The whole answer body is the failure message, as in the balance check.
        assertTrue(profitAndLoss.contains("<reportName>Profit and loss report</reportName>"), profitAndLoss);
    }

    @Test
    void rangeMeetingAStrictBoundDoesNotIntersectIt() {
        final Date day = new Date();
        // A strict bound leaves the day itself out, so the single-day point meets neither
        // lessThan(day) nor greaterThan(day).
        assertFalse(IntervalCriteria.intersects(IntervalCriteria.point(day), IntervalCriteria.lessThan(day)));
        assertFalse(IntervalCriteria.intersects(IntervalCriteria.point(day), IntervalCriteria.greaterThan(day)));
    }
}
