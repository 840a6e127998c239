/*
 * Clears the assembly-chart write-off flag on each TransformationDocument before the document goes
 * through the base replication step.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TransformationDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TransformationDocumentWriteoffModeCompatibility extends AbstractDataProcessor<TransformationDocument> {
    public TransformationDocumentWriteoffModeCompatibility() {
        super(TransformationDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull TransformationDocument entity, ReplicationContext replicationContext) {
        // The flag is set before the base method is called, so the action that method returns is
        // computed from the entity with the flag already false.
        entity.setAssemblyChartWriteoff(false);
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "TransformationDocumentWriteoffModeIntroduction";
    }
}
