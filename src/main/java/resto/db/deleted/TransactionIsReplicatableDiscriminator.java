/*
 * Tells whether an accounting transaction is replicated, so that its deletion is recorded for
 * replication only then.
 */
package resto.db.deleted;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;

public interface TransactionIsReplicatableDiscriminator {

    boolean isReplicatable(@NotNull AccountingTransaction transaction);
}
