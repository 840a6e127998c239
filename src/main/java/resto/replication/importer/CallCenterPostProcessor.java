/*
 * After a replication batch finishes, scans the batch's recorded per-entity actions and passes
 * each delivery terminal that was saved or updated to CallCenterGlobalDataFilter. Running once
 * after completion means every entity in the batch has already been imported before any terminal
 * is processed.
 */
package resto.replication.importer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.delivery.terminal.DeliveryTerminal;
import resto.replication.ReplicationContext;
import resto.replication.processor.CallCenterGlobalDataFilter;

public class CallCenterPostProcessor implements ReplicationPostprocessor {

    @Override
    public void afterReplicationCompleted(@NotNull PreparedImportData importData,
                                          @NotNull ReplicationContext replicationContext) {
        // Check for DeliveryTerminal-related entities with EntityImportAction.SAVE_OR_UPDATE
        for (Map.Entry<CachedEntity, EntityImportAction> entityAndAction : importData.getEntitiesActions().entrySet()) {
            // Entities with any other action, such as deletion, are skipped.
            if (entityAndAction.getValue() != EntityImportAction.SAVE_OR_UPDATE) {
                continue;
            }

            CachedEntity entity = entityAndAction.getKey();
            // Only DeliveryTerminal instances are forwarded, and each is forwarded as the generic
            // CachedEntity, together with the same replication context.
            if (entity instanceof DeliveryTerminal) {
                CallCenterGlobalDataFilter.processDeliveryTerminal(entity, replicationContext);
            }
        }
    }

}
