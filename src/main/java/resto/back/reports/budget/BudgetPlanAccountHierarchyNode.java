/*
 * A node of the budget article hierarchy: the budget article it shows. Nodes are equal when they
 * show the same article.
 */
package resto.back.reports.budget;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Equality and hash go by the article alone, so two nodes built separately for one article act as
 * the same key in the hierarchy's child map and share one list of children.
 */
@DataClass
public class BudgetPlanAccountHierarchyNode {

    private BudgetPlanItemAccount budgetAccount;

    /**
     * Leaves the article null; two such nodes are equal to each other, and hashCode gives 0
     * through Objects.hashCode(null).
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected BudgetPlanAccountHierarchyNode() {
    }

    public BudgetPlanAccountHierarchyNode(@NotNull BudgetPlanItemAccount budgetAccount) {
        this.budgetAccount = budgetAccount;
    }

    public BudgetPlanItemAccount getBudgetAccount() {
        return budgetAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(budgetAccount, ((BudgetPlanAccountHierarchyNode) o).budgetAccount);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(budgetAccount);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a node without an article instead of throwing.
        return String.valueOf(budgetAccount);
    }
}
