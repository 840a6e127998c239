/*
 * Maps the two outgoing document payment transaction types to CUSTOM when a transaction goes to a
 * non-chain node. A chain node maps them back. Restoring depends only on the type the chain
 * already has stored for the same transaction id.
 */
package resto.replication.processor;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class OutgoingDocumentPaymentsProcessor extends AbstractDataProcessor<AccountingTransaction> {

    /**
     * The only types that are rewritten, and the only types that can be restored.
     */
    private static final Set<TransactionType> NEW_TRANSACTION_TYPES =
            ImmutableSet.of(TransactionType.OUTGOING_DOCUMENT_PAYMENT, TransactionType.OUTGOING_SALES_DOCUMENT_PAYMENT);

    @NotNull
    private final EntityManager em;

    public OutgoingDocumentPaymentsProcessor(@NotNull EntityManager em) {
        super(AccountingTransaction.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction tr, ReplicationContext replicationContext) {
        // Non-chain targets get the new payment types as CUSTOM; the chain restores its stored type.
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            // Only incoming CUSTOM transactions are candidates. A genuinely CUSTOM transaction, or
            // one with no stored copy, stays CUSTOM, because the stored type must be one of the
            // new types.
            if (tr.getType() == TransactionType.CUSTOM) {
                final AccountingTransaction existing = em.get(AccountingTransaction.class, tr.getId());
                if (existing != null && NEW_TRANSACTION_TYPES.contains(existing.getType())) {
                    tr.setType(existing.getType());
                }
            }
        } else {
            // Every other type passes to non-chain targets unchanged.
            if (NEW_TRANSACTION_TYPES.contains(tr.getType())) {
                tr.setType(TransactionType.CUSTOM);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // This string identifies the processor's change.
        return "OutgoingDocumentPayments";
    }
}
