/*
 * What identifies a budget plan line besides its id: the article, the department, the conception
 * and the period. Lines from the client without an id, stored lines and replicated lines are
 * matched by this key.
 */
package resto.back.reports.budget;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;

/**
 * Final, and equals also checks getClass, so a key only ever equals another key of this class.
 */
public final class BudgetPlanItemNaturalKeyBean {

    @Nullable
    private final BudgetPlanItemAccount counterAccount;
    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final Conception conception;
    /**
     * Compared with == in equals, so lines of different periods never match even when article,
     * department and conception agree.
     */
    private final int periodInBudget;

    /**
     * Both public constructors read the same four values, so a stored line and a client record
     * with the same article, department, conception and period give equal keys and find each other
     * in a hash map.
     */
    public BudgetPlanItemNaturalKeyBean(BudgetPlanItem item) {
        this(item.getCounterAccount(), item.getDepartment(), item.getConception(), item.getPeriodInBudget());
    }

    public BudgetPlanItemNaturalKeyBean(BudgetPlanDocumentItemListRecord item) {
        this(item.getCounterAccount(), item.getDepartment(), item.getConception(), item.getPeriodInBudget());
    }

    /**
     * Any of the three references may be null; Objects.equals treats two nulls as equal, so two
     * lines both without a department still match.
     */
    private BudgetPlanItemNaturalKeyBean(@Nullable BudgetPlanItemAccount counterAccount, @Nullable DepartmentEntity department,
                                         @Nullable Conception conception, int periodInBudget) {
        this.counterAccount = counterAccount;
        this.department = department;
        this.conception = conception;
        this.periodInBudget = periodInBudget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BudgetPlanItemNaturalKeyBean that = (BudgetPlanItemNaturalKeyBean) o;
        return periodInBudget == that.periodInBudget
                && Objects.equals(counterAccount, that.counterAccount)
                && Objects.equals(department, that.department)
                && Objects.equals(conception, that.conception);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, keeping equal keys in one hash
        // bucket; the period is boxed for Objects.hash.
        return Objects.hash(counterAccount, department, conception, periodInBudget);
    }

    @Override
    public String toString() {
        // Parts that are null print as "null" rather than being skipped.
        return counterAccount + " " + department + " " + conception + " " + periodInBudget;
    }
}
