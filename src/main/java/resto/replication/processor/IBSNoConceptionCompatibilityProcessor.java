/*
 * On import to a chain node, adjusts accounting transactions of the imported-bank-statement type:
 * a conception equal to the predefined NO_CONCEPTION is replaced with null. Other transactions and
 * other contexts are left untouched, and the base processing always gives the final action.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети сбрасывает концепцию NO_CONCEPTION у проводок импортированной банковской выписки.
 */
public class IBSNoConceptionCompatibilityProcessor extends AbstractDataProcessor<AccountingTransaction> {

    public IBSNoConceptionCompatibilityProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && entity.getType() == TransactionType.IMPORTED_BANK_STATEMENT) {
            // The match is by id, not by reference, so a separate instance carrying the
            // NO_CONCEPTION id also matches; the null check keeps getId from being called on a
            // missing conception.
            if (entity.getConception() != null && Objects.equals(entity.getConception().getId(), PredefinedGuids.NO_CONCEPTION.getId())){
                entity.setConception(null);
            }
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "IBSNoConceptionCompatibility";
    }
}
