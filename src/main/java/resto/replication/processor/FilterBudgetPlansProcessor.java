/*
 * Applies the same rule to budget plans: every BudgetPlan gets NOT_REPLICATE, so plans travel in
 * neither direction, alongside the separate filter for plan items.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlan;
import resto.replication.ReplicationContext;

/**
 * Процессор для фильтрации BudgetPlan
 */
public class FilterBudgetPlansProcessor extends AbstractDataProcessor<BudgetPlan> {

    public static final String CHANGESET_ID = "FilterBudgetPlansProcessor";

    public FilterBudgetPlansProcessor() {
        super(BudgetPlan.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull BudgetPlan budgetPlan, ReplicationContext replicationContext) {
        // Unconditional; neither the entity nor the replication context is read.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
