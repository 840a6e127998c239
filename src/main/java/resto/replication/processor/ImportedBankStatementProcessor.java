/*
 * Keeps imported-bank-statement transactions off non-chain targets; every other transaction, and
 * any transaction sent to a chain node, replicates.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.replication.ReplicationContext;

/**
 * Проводки импортированной банковской выписки не реплицируются на несетевые узлы.
 */
public class ImportedBankStatementProcessor extends AbstractDataProcessor<AccountingTransaction> {

    public ImportedBankStatementProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
        // Only the target node is checked here, not the source or the import/export direction;
        // such a transaction bound for a non-chain node gets NOT_REPLICATE, and one bound for a
        // chain node gets REPLICATE.
        if (!replicationContext.getSourceTargetPair().getTarget().isChainNode() && entity.getType() == TransactionType.IMPORTED_BANK_STATEMENT) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return "ImportedBankStatement";
    }
}
