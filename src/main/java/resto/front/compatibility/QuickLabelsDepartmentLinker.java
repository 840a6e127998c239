/*
 * When quick labels are imported on the chain without a department, they are assigned the RMS
 * department of the replication source. The base processor then decides the final action.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.front.setup.QuickLabels;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class QuickLabelsDepartmentLinker extends AbstractDataProcessor<QuickLabels> {
    public QuickLabelsDepartmentLinker() {
        super(QuickLabels.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull QuickLabels labels, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The department is read from the source of the replication pair on every chain
            // import, even when the labels already have one.
            DepartmentEntity department = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();

            // Labels that already carry a department keep it.
            if (labels.getDepartmentNullable() == null) {
                labels.setDepartment(department);
            }
        }

        return super.processReplicatable(labels, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "QuickLabelsDepartmentLinker";
    }
}
