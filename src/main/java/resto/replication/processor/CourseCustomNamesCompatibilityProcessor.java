/*
 * Keeps the local corporation's course custom names when a corporation arrives during an import on
 * a chain. In that case the existing Corporation singleton is read, and if its map differs from
 * the incoming entity's map, the incoming map is replaced with the local one. The entity is
 * replicated in every case.
 */
package resto.replication.processor;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class CourseCustomNamesCompatibilityProcessor extends AbstractDataProcessor<Corporation> {
    /**
     * Returned by getChangeId, so it appears in the filtering count logs and in suppressed error
     * details as this processor's id.
     */
    public static final String CHANGE_ID = "CourseCustomNamesCompatibilityProcessor";

    public CourseCustomNamesCompatibilityProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The locally stored corporation is the reference copy whose names win over the
            // downloaded ones.
            Corporation existing = RestoServiceLocator.get(EntityManager.class).
                    getSingleton(Corporation.class);

            Map<Integer, String> existingCourseCustomNames = existing.getCourseCustomNames();
            Map<Integer, String> importedCourseCustomNames = entity.getCourseCustomNames();

            // если названия курсов подменены в скаченной сущности
            // возвращаем в оригинальное состояние
            if (!Objects.equals(existingCourseCustomNames, importedCourseCustomNames))
                entity.setCourseCustomNames(existingCourseCustomNames);

            // Both branches return REPLICATE, so this processor only ever changes the entity and
            // never filters it out.
            return EntityReplicationAction.REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
