/*
 * Before a replicated budget plan item is saved, this finds its owning plan. If the plan already
 * holds a different item with the same natural key, that local item is deleted so the incoming one
 * takes its place. Items are matched first by id, then by a natural key built from each item.
 * Nothing happens when the owning plan does not yet exist locally.
 */
package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlan;
import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.budget.BudgetPlanItemNaturalKeyBean;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;

/**
 * <p>{@link BudgetPlanItem} не имеет глобального идентификатора, поэтому выделен в агрегат {@link BudgetPlan}.
 * Через свойство {@link BudgetPlan#getItems()}.
 * Данный класс обеспечивает распределенное создание пунктов плана.
 */
public class BudgetPlanItemMergeProcessor extends AbstractDataProcessor<BudgetPlanItem> {

    public BudgetPlanItemMergeProcessor() {
        super(BudgetPlanItem.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull final BudgetPlanItem budgetPlanItem, final ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Items are reached through the plan they belong to. A plan that is missing locally leaves
        // nothing to merge with.
        final BudgetPlan existingBudgetPlan = em.get(BudgetPlan.class, budgetPlanItem.getBudgetPlanId());
        if (existingBudgetPlan == null) {
            return;
        }

        final Set<Guid> currItemIds = new HashSet<Guid>(Collections2.transform(existingBudgetPlan.getItems(), CachedEntity.FUNCTION_ID));
        // An item already in the plan with the same id is a plain update and needs no merge.
        if (!currItemIds.contains(budgetPlanItem.getId())) {
            // Maps.uniqueIndex throws IllegalArgumentException if two existing items share a
            // natural key. The plan's current items must therefore be unique by key.
            final Map<BudgetPlanItemNaturalKeyBean, BudgetPlanItem> existingItemsByKey = Maps.uniqueIndex(existingBudgetPlan.getItems(), new Function<BudgetPlanItem, BudgetPlanItemNaturalKeyBean>() {
                @Override
                public BudgetPlanItemNaturalKeyBean apply(BudgetPlanItem item) {
                    return new BudgetPlanItemNaturalKeyBean(item);
                }
            });

            final BudgetPlanItemNaturalKeyBean replicatingItem = new BudgetPlanItemNaturalKeyBean(budgetPlanItem);
            if (existingItemsByKey.containsKey(replicatingItem)) {
                final BudgetPlanItem existingItem = existingItemsByKey.get(replicatingItem);
                // The local duplicate is deleted, so only the incoming item remains for this key.
                existingItem.delete();
            }
        }
    }

}
