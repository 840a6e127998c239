/*
 * Drops every budget plan item from replication: processReplicatable returns NOT_REPLICATE
 * whatever the item or the context, so no import or export direction carries them.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItem;
import resto.replication.ReplicationContext;

/**
 * Процессор для фильтрации BudgetPlanItem
 */
public class FilterBudgetPlanItemProcessor extends AbstractDataProcessor<BudgetPlanItem> {

    public static final String CHANGESET_ID = "FilterBudgetPlanItemProcessor";

    public FilterBudgetPlanItemProcessor() {
        super(BudgetPlanItem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull BudgetPlanItem budgetPlanItem, ReplicationContext replicationContext) {
        // There is no call to the base class here, so the parent's processReplicatable never runs
        // for these items.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
