/*
 * RPC services "accounting_budget_plan_service" (annual P&L budget plans) and "accounting_month_budget_service"
 * (monthly ones): a plan is created for a period, saved, listed, read, copied, filled with facts and deleted, a
 * monthly plan's value set on one day's indicator is read back there; a second live plan of the same period and a
 * save or a deletion without the budget permission are refused.
 */
package resto.back.reports.budget;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.reports.pnl.ProfitAndLossAccountHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.permissions.Permission;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.callAs;
import static resto.back.reports.ServerCalls.callFailing;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.server;

/**
 * Exercises the annual and monthly budget plan services over RPC through ServerCalls. Any answer
 * other than success fails a call, except in callFailing and callAs. Plans are created for a
 * random far-future period, 2100 to 2489, so repeated runs on the shared server seldom meet an
 * existing live plan of that period. The record returned by create is edited locally, sent for
 * filling, saved, and later fetched again by its budget id. Refusals are checked by calling as a
 * user who holds only the status permission; the answer must then carry the EDIT BUDGET NO RIGHTS
 * text.
 */
class PnLBudgetServicesTest {

    /**
     * Generic types let arg write the collections with their element types.
     */
    private static final Type DEPARTMENTS = new TypeToken<Collection<DepartmentEntity>>() {}.getType();
    private static final Type RECORDS = new TypeToken<Collection<BudgetPlanDocumentListRecord>>() {}.getType();
    private static final String ANNUAL = "accounting_budget_plan_service";
    private static final String MONTHLY = "accounting_month_budget_service";

    /**
     * True when any record carries the id; an empty list gives false.
     */
    private static boolean listed(Collection<BudgetPlanDocumentListRecord> records, Guid id) {
        return records.stream().anyMatch(r -> r.getBudgetId().equals(id));
    }

    /**
     * Every save, fill, copy check and status change passes the plan record under the argument
     * name budgetPlan.
     */
    private static String record(BudgetPlanDocumentListRecord record) {
        return arg("budgetPlan", BudgetPlanDocumentListRecord.class, record);
    }

    @Test
    void annualPlans() {
        server();
        final List<DepartmentEntity> departments = List.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // nextInt(390) yields 0 to 389, so the year is 2100 to 2489.
        final int year = 2100 + ThreadLocalRandom.current().nextInt(390);
        final BudgetPlanDocumentListRecord plan = call(BudgetPlanDocumentListRecord.class, ANNUAL, "createBudgetPlan",
                arg("date", int.class, year), arg("departments", DEPARTMENTS, departments));
        // An annual plan starts on 1 January of its year, for example 2150 gives 2150-01-01.
        assertEquals(DateUtils.toDate(LocalDate.of(year, 1, 1)), plan.getStartDate());
        // The number is set locally before the first save, and the same record is reused below.
        plan.setNumber("A" + year);

        // saving takes the budget permission
        final String refused = callAs(new Permission[]{Permission.CAN_EDIT_STATUS_BUDGET}, ANNUAL, "saveBudgetPlan", record(plan));
        // The call must not succeed and must name the missing right; CAN_EDIT_STATUS_BUDGET alone
        // does not grant saving.
        assertTrue(!refused.contains("<success>true</success>") && refused.contains("EDIT BUDGET NO RIGHTS"), refused);
        // Fills from last year's facts; the returned record, not the original, is what gets saved.
        final BudgetPlanDocumentListRecord filled = call(BudgetPlanDocumentListRecord.class, ANNUAL, "fillBudgetPlanWithFacts",
                record(plan), arg("departments", DEPARTMENTS, departments), arg("fillWithLastYearFacts", boolean.class, true));
        call(ANNUAL, "saveBudgetPlan", record(filled));
        // Listing the single year must include the saved plan.
        assertTrue(listed(call(RECORDS, ANNUAL, "getBudgetPlanList", arg("yearFrom", Integer.class, year),
                arg("yearTo", Integer.class, year)), plan.getBudgetId()));
        assertEquals(plan.getBudgetId(), call(BudgetPlanDocumentListRecord.class, ANNUAL, "getBudgetPlan",
                arg("budgetPlanId", Guid.class, plan.getBudgetId()), arg("departments", DEPARTMENTS, departments)).getBudgetId());

        // a copy is another plan of the same year, refused while the first one is live
        final BudgetPlanDocumentListRecord copy = call(BudgetPlanDocumentListRecord.class, ANNUAL, "copyOfBudgetPlan",
                arg("budgetPlan", Guid.class, plan.getBudgetId()), arg("departments", DEPARTMENTS, departments));
        // The copy gets a budget id of its own.
        assertFalse(plan.getBudgetId().equals(copy.getBudgetId()));
        // Saving the copy fails while the original of the same year is live.
        callFailing(ANNUAL, "saveBudgetPlan", record(copy));
        // Marking the original deleted frees the year, so the copy's save below succeeds.
        call(ANNUAL, "setDeletedStatus", record(plan), arg("deleted", boolean.class, true));
        call(ANNUAL, "saveBudgetPlan", record(copy));
        // Undeleting the original now fails, because the copy has become the live plan of that
        // year.
        callFailing(ANNUAL, "setDeletedStatus", record(plan), arg("deleted", boolean.class, false));

        // the hierarchy holds the budget groups of the profit and loss report that the new database has
        final BudgetPlanAccountHierarchy full = call(BudgetPlanAccountHierarchy.class, ANNUAL, "getFullHierarchy");
        // Counts only the GROUP nodes among the hierarchy's keys and compares that count with the
        // predefined profit and loss nodes.
        assertEquals(ProfitAndLossAccountHierarchy.getPredefinedNodes().size(), full.getResult().keySet().stream()
                .filter(node -> node.getBudgetAccount().getItemType() == BudgetPlanNodeType.GROUP).count());
        // An empty disable list leaves the hierarchy's usage unchanged by this call; afterwards
        // only a non-null hierarchy is required.
        call(ANNUAL, "updateHierarchyUsage", arg("disable", new TypeToken<List<Guid>>() {}.getType(), List.of()));
        assertNotNull(call(BudgetPlanAccountHierarchy.class, ANNUAL, "getHierarchy"));
    }

    @Test
    void monthlyPlans() {
        server();
        final List<DepartmentEntity> departments = List.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // 1 March of a random year from 2100 to 2489.
        final Date month = DateUtils.toDate(LocalDate.of(2100 + ThreadLocalRandom.current().nextInt(390), 3, 1));
        final BudgetPlanDocumentListRecord plan = call(BudgetPlanDocumentListRecord.class, MONTHLY, "createBudgetPlan",
                arg("date", Date.class, month), arg("departments", DEPARTMENTS, departments));
        // The month's epoch milliseconds make the number differ between months.
        plan.setNumber("M" + month.getTime());
        // every day of the month and every indicator has a zero item
        assertEquals(MonthlyPnLBudgetService.MAX_DAYS_IN_MONTH * MonthlyPnLBudgetService.MONTHLY_NODE_TYPES.size(),
                plan.getItems().size());
        // Fills from the previous year's facts before one value is set by hand.
        final BudgetPlanDocumentListRecord filled = call(BudgetPlanDocumentListRecord.class, MONTHLY, "fillBudgetPlanWithFactsNew",
                record(plan), arg("departments", DEPARTMENTS, departments), arg("fillPrevYear", boolean.class, true));
        // Index 40 is just one item of the list; it is found again below by its period and
        // indicator, not by position.
        final BudgetPlanDocumentItemListRecord planned = filled.getItems().get(40);
        planned.setPlanValue(new BigDecimal("1234.5"));
        call(MONTHLY, "saveBudgetPlan", record(filled));
        // The list query spans the plan's whole month, from its first day to its end day.
        final Date monthEnd = MonthlyPnLBudgetService.getMonthlyBudgetPlanEndDay(month);
        assertTrue(listed(call(RECORDS, MONTHLY, "getBudgetPlanList", arg("dateFrom", Date.class, month),
                arg("dateTo", Date.class, monthEnd)), plan.getBudgetId()));
        final List<BudgetPlanDocumentItemListRecord> items = call(BudgetPlanDocumentListRecord.class, MONTHLY, "getBudgetPlan",
                arg("budgetPlanId", Guid.class, plan.getBudgetId()), arg("departments", DEPARTMENTS, departments)).getItems();
        // Saving and reading back neither adds nor drops items.
        assertEquals(plan.getItems().size(), items.size());
        // the plan value is read back on its day and indicator, and on no other item
        final List<BudgetPlanDocumentItemListRecord> valued = items.stream()
                .filter(item -> item.getPlanValue() != null && item.getPlanValue().signum() != 0).collect(Collectors.toList());
        // Exactly one item may be nonzero, so any filled facts must have stayed zero or null for
        // this count to hold.
        assertEquals(1, valued.size(), valued.toString());
        assertEquals(0, new BigDecimal("1234.5").compareTo(valued.get(0).getPlanValue()));
        // Period and indicator type identify the item that was valued.
        assertEquals(planned.getPeriodInBudget(), valued.get(0).getPeriodInBudget());
        assertEquals(planned.getCounterAccount().getItemType(), valued.get(0).getCounterAccount().getItemType());

        final BudgetPlanDocumentListRecord copy = call(BudgetPlanDocumentListRecord.class, MONTHLY, "copyOfBudgetPlan",
                arg("budgetPlan", Guid.class, plan.getBudgetId()), arg("departments", DEPARTMENTS, departments));
        // The same one-live-plan rule as for annual plans applies: the copy is refused until the
        // original is marked deleted.
        callFailing(MONTHLY, "saveBudgetPlan", record(copy));
        call(MONTHLY, "setDeletedStatus", record(plan), arg("deleted", boolean.class, true));
        call(MONTHLY, "saveBudgetPlan", record(copy));
    }

    @Test
    void deletingAPlanTakesTheBudgetPermission() {
        server();
        final List<DepartmentEntity> departments = List.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // June rather than March, so this plan does not meet the monthly test's plans even when
        // the random year is the same.
        final Date month = DateUtils.toDate(LocalDate.of(2100 + ThreadLocalRandom.current().nextInt(390), 6, 1));
        final BudgetPlanDocumentListRecord monthly = call(BudgetPlanDocumentListRecord.class, MONTHLY, "createBudgetPlan",
                arg("date", Date.class, month), arg("departments", DEPARTMENTS, departments));
        monthly.setNumber("D" + month.getTime());
        // The administrator saves the plan first so that a stored plan exists for the refused
        // deletion.
        call(MONTHLY, "saveBudgetPlan", record(monthly));
        final String refused = callAs(new Permission[]{Permission.CAN_EDIT_STATUS_BUDGET}, MONTHLY, "setDeletedStatus",
                record(monthly), arg("deleted", boolean.class, true));
        // The status change must fail for lack of the budget permission, just as the annual save
        // did.
        assertTrue(!refused.contains("<success>true</success>") && refused.contains("EDIT BUDGET NO RIGHTS"), refused);
    }
}
