/*
 * Decides replication of DeliveryRestrictions only from the replication source: snapshots from a
 * source that is neither a chain node nor a call-center department get NOT_REPLICATE, all others
 * get REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

/**
 * Реплицирует DeliveryRestrictions только из узлов сети или из колл-центров.
 */
public class DeliveryRestrictionsFilter extends AbstractDataProcessor<DeliveryRestrictions> {

    public DeliveryRestrictionsFilter() {
        super(DeliveryRestrictions.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {
        // Both checks must fail to block replication; a chain node is accepted without looking at
        // its department.
        if(!replicationContext.getSourceTargetPair().getSource().isChainNode()
                && !replicationContext.getSourceTargetPair().getSource().getRmsDepartment().isCallCenter()) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }
}
