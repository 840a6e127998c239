/*
 * Keeps a replicated department's business-day and operational-day settings consistent with local
 * state. When importing on the RMS side into the target's own department, the cafe's local
 * settings replace the incoming ones. During a chain's first import, the incoming settings are
 * copied onto the department already stored in the database. The entity is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationState;
import resto.replication.SourceTargetPair;

public class SetOperationalDaySettingsProcessor extends AbstractDataProcessor<DepartmentEntity> {

    protected SetOperationalDaySettingsProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity department, ReplicationContext cxt) {
        SourceTargetPair sourceTargetPair = cxt.getSourceTargetPair();
        // Only the department the replication target names as its RMS department is adjusted;
        // every other department passes through unchanged.
        if (isImportingOnRms(cxt) && department.getId().equals(sourceTargetPair.getTarget().getRmsDepartment().getId())) {
            BusinessDateSettings businessDateSettings = CafeSetup.getCafe().getBusinessDateSettings();
            OperationalDaySettings operationalDaySettings = CafeSetup.getCafe().getOperationalDaySettings();

            if (!businessDateSettings.equals(department.getBusinessDateSettings())
                    || !operationalDaySettings.equals(department.getOperationalDaySettings())) {
                department.setBusinessDateSettings(businessDateSettings);
                department.setOperationalDaySettings(operationalDaySettings);
                // This flag is cleared only when the settings were actually replaced; a department
                // whose settings already equal the cafe's is left untouched.
                department.setChangeLastModifyNode(false);
            }
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // При первом импорте в сети переносим настройки дня в уже сохранённое подразделение
        if (RestoServiceLocator.get(RestoProperties.class).isIgnoreUpdatedEntitiesOnFirstImportInChain()
                && isImportingOnChain(cxt) && em.getSingleton(ReplicationState.class).getLastRevision(sourceTargetPair) < 0) {
            DepartmentEntity old = em.get(DepartmentEntity.class, department.getId());
            // The stored entity is changed here, not the incoming one, and nothing happens when no
            // department with this id is stored yet.
            if (old != null &&
                    (!old.getBusinessDateSettings().equals(department.getBusinessDateSettings())
                            || !old.getOperationalDaySettings().equals(department.getOperationalDaySettings()))) {
                old.setBusinessDateSettings(department.getBusinessDateSettings());
                old.setOperationalDaySettings(department.getOperationalDaySettings());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
