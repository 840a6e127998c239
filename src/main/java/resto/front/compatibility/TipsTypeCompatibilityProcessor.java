/*
 * Withholds every TipsType entity when exporting on chain and replicates them in all other
 * contexts; no entity content is read or changed.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TipsType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TipsTypeCompatibilityProcessor extends AbstractDataProcessor<TipsType> {

    protected TipsTypeCompatibilityProcessor() {
        super(TipsType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull TipsType entity, ReplicationContext replicationContext) {
        return isExportingOnChain(replicationContext) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "TipsTypeCompatibilityProcessor";
    }

}
