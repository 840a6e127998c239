/*
 * Clears the department's period length whenever the running edition is not a chain edition,
 * whatever the source or target, and always returns REPLICATE. CHANGE_ID lets the chain skip it
 * once that id is in the model change set.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.customization.EditionManager;
import resto.replication.ReplicationContext;

/**
 * Устанавливает PeriodLength = null при репликации на платформе, отличной от Chain.
 */
public class DepartmentPeriodLengthProcessor extends AbstractDataProcessor<Department> {
    public static final String CHANGE_ID = "DepartmentPeriodLengthProcessor";

    public DepartmentPeriodLengthProcessor() {
        super(Department.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Department department, ReplicationContext replicationContext) {
        // Depends only on the current edition from EditionManager, so the same department keeps
        // its period length on a chain edition.
        if (!EditionManager.getInstance().current().isChain()) {
            department.setPeriodLength(null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
