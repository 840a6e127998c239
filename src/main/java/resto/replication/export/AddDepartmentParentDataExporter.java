/*
 * Extends the class-based exporter so that every exported department also brings its parent
 * department into the export. The parent exporter builds the export first. Then the
 * existing-entities map and the missing-referenced-entities map are each scanned, and the parent
 * of every DepartmentEntity is added under its id. Only one level of parents is added per map.
 */
package resto.replication.export;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.replication.ReplicationContext;

/**
 * Декоратор логики {@code  ClassDescriptionDataExporter} <br>
 * Добавляет в экспорт родительские департаменты экспортируемых департаментов.
 */

public class AddDepartmentParentDataExporter<T extends CachedEntity> extends ClassDescriptionDataExporter<T> {

    /**
     * Always exports changed entities as well as deletions, because onlyDeletedEntities is passed
     * as false.
     */
    AddDepartmentParentDataExporter(Class<T> dataClass) {
        super(dataClass, false);
    }

    @Override
    public EntitiesExport<T> getExportedData(@Nullable Criterion criterion,
                                             @Nullable Collection<Guid> forcedEntityIds,
                                             String rootAlias,
                                             ReplicationContext replicationContext,
                                             UpdatableConversionContext context)
    {
        EntitiesExport<T> exportedData =
                super.getExportedData(criterion, forcedEntityIds, rootAlias, replicationContext, context);
        // Both maps are changed in place, so the returned export object carries the added parents.
        addParent(exportedData.getExistingEntities());
        addParent(exportedData.getMissingReferencedEntities());
        return exportedData;
    }


    /**
     * Добавляет в коллекцию родителей содержащихся в ней департаментов.
     */
    @SuppressWarnings("unchecked")
    private void addParent(Map<Guid, T> entities) {
        Collection<T> additionalEntities = entities.values().stream()
                .filter(entity -> entity instanceof DepartmentEntity)
                .map(entity -> (T) ((DepartmentEntity)entity).getParent())
                .collect(Collectors.toSet());
        // Parents are gathered into a set before insertion so the map is not modified while its
        // values are being streamed; a parent already in the map under the same id is overwritten.
        additionalEntities.forEach(e -> entities.put(e.getId(), e));
    }
}
