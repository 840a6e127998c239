/*
 * Blocks replication of an incoming DiscountCardType when the locally stored type with the same id
 * is in FIXED_SUM or FLEXIBLE_SUM mode, so such local types keep their current state.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class FixedSumCardDiscountTypeFilter extends AbstractDataProcessor<DiscountCardType> {

    protected FixedSumCardDiscountTypeFilter() {
        super(DiscountCardType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCardType discountCardType, ReplicationContext replicationContext) {

        // Unlike the other processors here, there is no chain-import check, so the filter applies
        // to every replication of this type.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        DiscountCardType existingDiscountCardType = entityManager.get(DiscountCardType.class, discountCardType.getId());

        if (existingDiscountCardType != null) {
            DiscountCardMode discountCardMode = existingDiscountCardType.getMode();
            // Only the stored mode decides; the incoming mode is not consulted, and a type with no
            // stored copy is always replicated.
            if (discountCardMode == DiscountCardMode.FIXED_SUM || discountCardMode == DiscountCardMode.FLEXIBLE_SUM) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "FixedSumCardDiscountTypeFilter";
    }
}
