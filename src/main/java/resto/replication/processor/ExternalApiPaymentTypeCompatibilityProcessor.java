/*
 * Fills missing accounts on external API payment types during import on a chain node, using the
 * current cafe's default accounts, then leaves the final action to the base processing.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.CafeSetup;
import resto.front.payment.ExternalApiPaymentType;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети заполняет незаданные счета внешнего типа оплаты счетами по умолчанию.
 */
public class ExternalApiPaymentTypeCompatibilityProcessor extends AbstractDataProcessor<ExternalApiPaymentType> {

	/**
	 * Returned by getChangeId to identify this compatibility step.
	 */
	public static final String CHANGESET_ID = "ExternalApiPaymentTypeCompatibilityProcessor";

	protected ExternalApiPaymentTypeCompatibilityProcessor() {
		super(ExternalApiPaymentType.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ExternalApiPaymentType externalPaymentType, ReplicationContext replicationContext) {
		if (isImportingOnChain(replicationContext)) {
			// Only empty slots are filled, so accounts already set on the incoming entity are
			// kept; the check goes through the nullable getter.
			if (externalPaymentType.getCashReceiptAccountNullable() == null) {
				externalPaymentType.setCashReceiptAccount(CafeSetup.getCafe().getAccounts().getCashInTheWay());
			}
			if (externalPaymentType.getRevenueAccount() == null) {
				externalPaymentType.setRevenueAccount(CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount());
			}
		}

		return super.processReplicatable(externalPaymentType, replicationContext);
	}

	@Override
	public String getChangeId() {
		return CHANGESET_ID;
	}
}
