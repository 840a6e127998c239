/*
 * When isExportingOnChain holds, marks any incentive program that filters by payment types as
 * deleted, then lets the base processReplicatable choose the replication action; on every other
 * path the program passes through unchanged.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;

/**
 * При выгрузке с ЧОК помечает удалёнными мотивационные программы, фильтрующие по типам оплаты.
 */
public class IncentiveProgramPaymentTypeCompatibilityFilter extends AbstractDataProcessor<IncentiveProgram> {
    /**
     * Returned by getChangeId to identify this processor's change.
     */
    public static final String CHANGE_ID = "IncentiveProgramPaymentTypeCompatibilityFilter";

    public IncentiveProgramPaymentTypeCompatibilityFilter() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (program.isFilteringByPaymentTypes()) {
                program.setDeleted(true);
            }
        }
        return super.processReplicatable(program, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
