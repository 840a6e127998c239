/*
 * Keeps a department's EGAIS connection settings tied to the server that already holds them during
 * replication. On export, the outgoing connections list and stop-updating time are cleared. On
 * import, any received connections are logged and dropped, and the connections, stop-updating time
 * and auto-send flag are taken from the department already stored locally. The entity then goes to
 * the base processor, which decides the replication action.
 */
package resto.external.egais.replication;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class EgaisConnectionsSettingsExcludeProcessor extends AbstractDataProcessor<DepartmentEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected EgaisConnectionsSettingsExcludeProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity departmentEntity, ReplicationContext replicationContext) {
        // Departments without settings are exported unchanged.
        if (isExporting(replicationContext) && departmentEntity.getEgaisConnectionsSettings() != null) {
            departmentEntity.getEgaisConnectionsSettings().getConnections().clear();
            departmentEntity.getEgaisConnectionsSettings().setStopUpdatingTime(null);
        }
        if (isImporting(replicationContext)) {
            // Received connections are never kept; a non-empty list is logged as a warning and
            // then cleared.
            if (departmentEntity.getEgaisConnectionsSettings() != null && !departmentEntity.getEgaisConnectionsSettings().getConnections().isEmpty()) {
                LOG.warn.format("Imported %s contains egais connections list: %s", departmentEntity, departmentEntity.getEgaisConnectionsSettings().getConnections());
                departmentEntity.getEgaisConnectionsSettings().getConnections().clear();
            }
            // Looks up the current local copy by id. When none exists, or it has no settings, the
            // imported settings are kept as they are after the clearing above.
            DepartmentEntity oldDepartmentEntity = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, departmentEntity.getId());
            if (oldDepartmentEntity != null && oldDepartmentEntity.getEgaisConnectionsSettings() != null) {
                // With no incoming settings, the whole local settings object is reused. Otherwise
                // only these three fields are overwritten, and every other incoming field is kept.
                if (departmentEntity.getEgaisConnectionsSettings() == null) {
                    departmentEntity.setEgaisConnectionsSettings(oldDepartmentEntity.getEgaisConnectionsSettings());
                } else {
                    departmentEntity.getEgaisConnectionsSettings().setConnections(oldDepartmentEntity.getEgaisConnectionsSettings().getConnections());
                    departmentEntity.getEgaisConnectionsSettings().setStopUpdatingTime(oldDepartmentEntity.getEgaisConnectionsSettings().getStopUpdatingTime());
                    departmentEntity.getEgaisConnectionsSettings().setAutoSend(oldDepartmentEntity.getEgaisConnectionsSettings().isAutoSend());
                }
            }
        }
        return super.processReplicatable(departmentEntity, replicationContext);
    }
}
