/*
 * Replication filter for aggregator commission transactions. An entity is dropped while the chain
 * is exporting and replicated in every other situation.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AggregatorCommissionTransaction;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Экспорт только со всех узлов на главный сервер, на другие узлы ничего не отправляем
 */
public class AggregatorCommissionTransactionCompatibilityProcessor
        extends AbstractDataProcessor<AggregatorCommissionTransaction> {
    protected AggregatorCommissionTransactionCompatibilityProcessor() {
        super(AggregatorCommissionTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull AggregatorCommissionTransaction entity,
            ReplicationContext replicationContext) {
        // The decision depends only on isExportingOnChain. The transaction itself is neither read
        // nor modified, so all transactions in one context share the same outcome.
        return isExportingOnChain(replicationContext) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // The fixed string is reported as this processor's change id, so renaming the class does
        // not change it.
        return "AggregatorCommissionTransactionCompatibilityProcessor";
    }
}
