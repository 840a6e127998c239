/*
 * On import to a chain node, when a new incentive payment arrives, deletes the INCENTIVE_PAYMENT
 * session transactions of the same employee and program in the session closed by the payment's
 * event. Payments already stored pass unchanged, and every path returns REPLICATE.
 */
package resto.replication.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.Functions;

/**
 * При импорте на сети новой премиальной выплаты удаляет существующие проводки премиальных выплат
 * того же сотрудника по той же программе в закрытой смене.
 */
public class IncentivePaymentProcessor extends AbstractDataProcessor<IncentivePayment> {

	public IncentivePaymentProcessor() {
		super(IncentivePayment.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull IncentivePayment payment, ReplicationContext replicationContext) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		if (isImportingOnChain(replicationContext)) {
			// уже существующая выплата реплицируется без изменений
			IncentivePayment presentPayment = em.get(IncentivePayment.class, payment.getId());
			// An id already in the database marks a known payment, so no transactions are deleted
			// for it.
			if (presentPayment != null) {
				return EntityReplicationAction.REPLICATE;
			}

			TransactionsDao transactionsRepository = RestoServiceLocator.get(TransactionsDao.class);
			CloseSessionEvent closeEvent = em.get(CloseSessionEvent.class, payment.getEventId());
			// The payment's event id is looked up as a close-session event; if no such event is
			// found, nothing is deleted.
			if (closeEvent != null) {
				Collection<CafeSessionTransaction> transactions = transactionsRepository.getBySessionId(closeEvent.getSessionId());
				Collection<CafeSessionTransaction> transactionsToDelete = Functions.filter(transactions, (transaction) -> transaction.getType() == TransactionType.INCENTIVE_PAYMENT);
				for (CafeSessionTransaction transaction : transactionsToDelete) {
					// The cast relies on every INCENTIVE_PAYMENT
					// transaction being an IncentivePayment instance.
					IncentivePayment trPayment = (IncentivePayment) transaction;
					// Both employee and program must match, so an earlier payment to the same
					// employee under another program stays.
					if (trPayment.getEmployee().equals(payment.getEmployee()) && trPayment.getProgram().equals(payment.getProgram())) {
						transaction.delete();
					}
				}
			}
		}
		return EntityReplicationAction.REPLICATE;
	}
}
