/*
 * Upgrades raw BudgetPlanItem XML by clearing a counterAccount reference whose id matches no
 * BudgetPlanItemAccount in the local database. The EntityManager is fetched from
 * RestoServiceLocator on each call that needs it rather than being injected. Downgrade never
 * changes anything.
 */
package resto.back.reports.olap.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItemAccount;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class BudgetPlanItemAdapter implements ModelChangeAdapter {
    public static final String ID = "BudgetPlanItemAdapter";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("BudgetPlanItem");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("BudgetPlanItem");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue busgetPlanItem) {
        // Проверяем что счет, в который входит этот пункт бюджета действительно существует.
        final XMLValue counterAccount = busgetPlanItem.tryGetProperty("counterAccount");
        if (counterAccount != null) {
            final Guid budgetPlanItemAccount = counterAccount.getGuidValue();
            if (budgetPlanItemAccount != null) {
                // The lookup only happens when a non-null account id is present, so items without
                // counterAccount never reach the service locator.
                final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // Если счет по идентификатору уже существует, то не нужно изменять entity.
                if (entityManager.get(BudgetPlanItemAccount.class, budgetPlanItemAccount) == null) {
                    // Если таких счетов не существует в базе, то занулим счет.
                    counterAccount.setGuidValue(null);
                    // True marks the item as changed; an item whose account exists, or that has no
                    // account, falls through to false.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // Clearing the reference is one-way and there is nothing to restore, so downgrade always
        // reports no change.
        return false;
    }
}
