/*
 * Checks an incoming accounting transaction against closed periods before replication. The check
 * uses the copy already stored on the server, found by id, so it applies only to transactions
 * being changed. A new transaction passes straight to the base processor.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPeriodCheckListener;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ReplicationClosedPeriodTransactionsChecker extends AbstractDataProcessor<AccountingTransaction> {

	public ReplicationClosedPeriodTransactionsChecker() {
		super(AccountingTransaction.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
		AccountingTransaction transaction = entityManager.get(AccountingTransaction.class, entity.getId());
		if (transaction != null) {
			// The stored transaction, not the incoming one, is checked. If the assertion throws,
			// the base processor is never reached.
			AccountingTransactionPeriodCheckListener.assertTransactionNotInClosedPeriod(transaction);
		}
		return super.processReplicatable(entity, replicationContext);
	}
}
