/*
 * Lets an IncentivePayment replicate only when its program's conceptions are null. It reports the
 * same change id string as the program and revenue-entry processors.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.IncentivePayment;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Three processors in this package return the change id "IncentiveProgramConceptionProcessor": the
 * ones for payments, programs and revenue entries.
 */
@MultipleChangeIdUsage(usageCount = 3)
public class IncentiveProgramConceptionPaymentsProcessor extends AbstractDataProcessor<IncentivePayment> {

    protected IncentiveProgramConceptionPaymentsProcessor() {
        super(IncentivePayment.class);
    }

    @Override
    public String getChangeId() {
        return "IncentiveProgramConceptionProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentivePayment payment, ReplicationContext replicationContext) {
        // Any non-null conceptions value, even an empty one, gives NOT_REPLICATE.
        return payment.getProgram().getConceptions() == null ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }
}
