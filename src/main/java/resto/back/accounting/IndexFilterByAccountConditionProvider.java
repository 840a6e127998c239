/*
 * Fills the account id into the filtering condition of a table index on accounting transactions,
 * so the index covers the transactions of one system account only. The condition names the
 * account with a %s placeholder; the id is that of the account in the main chart of accounts,
 * which is fixed, so the index can be built before the chart itself is loaded.
 */
package resto.back.accounting;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public abstract class IndexFilterByAccountConditionProvider implements Function<String, String> {

    @NotNull
    protected abstract Guid getAccountId();

    @Override
    public String apply(String condition) {
        return String.format(condition, getAccountId().format());
    }

    /**
     * The employees' current liabilities account, which salaries and payments to employees are
     * posted to.
     */
    public static class EmployeeCurrentLayabilities extends IndexFilterByAccountConditionProvider {
        @NotNull
        @Override
        protected Guid getAccountId() {
            return ChartOfAccounts.getAccountId(ChartOfAccounts.ID_MAIN_CHART, "employeeCurrentLiabilities");
        }
    }
}
