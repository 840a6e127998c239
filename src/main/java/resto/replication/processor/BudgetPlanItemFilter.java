/*
 * Skips budget plan items that have no counter account when they are imported on the chain node.
 * All other items, and all items in other replication directions, replicate unchanged.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItem;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Не реплицирует пункты плана по бюджету, которые ссылаются на невалидные аналитики бюджетирования
 *
 */
public class BudgetPlanItemFilter extends AbstractDataProcessor<BudgetPlanItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger(BudgetPlanItemFilter.class);

    public BudgetPlanItemFilter() {
        super(BudgetPlanItem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull BudgetPlanItem entity,
            ReplicationContext replicationContext) {
        // Only chain-side imports are filtered. A null counter account is treated as an invalid
        // reference, so the item is logged by id and not replicated.
        if (isImportingOnChain(replicationContext) && entity.getCounterAccount() == null) {
            LOG.warn(String.format("Skip import BudgetPlanItem refers to an invalid BudgetPlanItemAccount %s",
                    entity.getId()));
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }
}
