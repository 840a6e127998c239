/*
 * Decides quick-labels replication by direction. On chain import the labels are marked as
 * depending on the week day and replicated. On chain export they are never replicated. All other
 * contexts fall through to the base processor.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.setup.QuickLabels;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class QuickLabelsDependsOnWeekDayProcessor extends AbstractDataProcessor<QuickLabels> {

    protected QuickLabelsDependsOnWeekDayProcessor() {
        super(QuickLabels.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull QuickLabels quickLabels, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The flag is forced to true on every imported record, whatever value it arrived with.
            quickLabels.setIsDependsOnWeekDay(true);
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return super.processReplicatable(quickLabels, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return "QuickLabelsDependsOnWeekDay";
    }
}
