/*
 * Decides, for each replicated entity, whether it goes to the target unchanged, clipped to the
 * target departments, or as deleted. The departments from getDepartments are intersected with the
 * context's target department ids. An empty intersection means deletion, and a partial one is
 * handed to clipDepartments, which subclasses must override wherever clipping can happen.
 * getCriterion adds an optional query-level restriction through getDepartmentsCriterion.
 * isDeletionAllowed accepts incoming deletions only from chain sources, or for entities owned
 * solely by the source department.
 */
package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.WithDepartmentCriterion;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Processor, filtering entities by target department at replication to RMS.<br>
 * Specific criteria and clipping rules can be specified by overriding
 * appropriate abstract methods.<br>
 * If entity is completely removed from target departments and
 * there are some objects referencing it at push import on RMS, then it's
 * marked as deleted and replicated instead of being replicated as deleted.
 *
 * @param <T>  Type of replicated entities
 */
public abstract class AbstractDepartmentableFilter<T> extends AbstractDataProcessor<T>
    implements WithDepartmentCriterion<T> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected AbstractDepartmentableFilter(@NotNull Class<? extends T> processingClass) {
        super(processingClass);
    }

    /**
     * Returns department criterion for entities replicated to RMS.<br>
     * By default <code>null</code> is returned.
     */
    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments) {
        return null;
    }

    @Override
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        // The context yields a single department here, and it is wrapped in a one-element set so
        // subclasses always receive a collection; with no department, no criterion is applied.
        DepartmentEntity targetDepartments = replicationContext.getTargetDepartmentForCriteria();
        return targetDepartments == null
                ? null
                : getDepartmentsCriterion(replicatedClass, Sets.newHashSet(targetDepartments));
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull T o, ReplicationContext replicationContext) {
        Set<Guid> targetDepartmentsIds = replicationContext.getTargetDepartmentsForFiltering();
        return processReplicatable(o, targetDepartmentsIds, replicationContext);
    }

    protected EntityReplicationAction processReplicatable(@NotNull T o, @Nullable Set<Guid> targetDepartmentsIds, @NotNull ReplicationContext replicationContext) {
        // A null id set means no department filtering for this replication, so every entity is
        // replicated unchanged.
        if (targetDepartmentsIds == null) {
            return EntityReplicationAction.REPLICATE;
        }

        Collection<? extends DepartmentEntity> entityDepartments = getDepartments(o);
        Set<Guid> filterDepartmentIds;
        boolean clipNeeded;
        if (entityDepartments != null) {
            // A fresh set of ids is built so that retainAll below narrows a copy, not the entity's
            // own departments.
            filterDepartmentIds = Sets.newHashSet(Iterables.transform(entityDepartments, Entity.FUNCTION_ID));
            // retainAll reports whether anything was dropped. Example: entity departments {A, B}
            // with targets {B, C} give {B} and clipping. Entity {B} gives {B} with nothing
            // dropped, so it is replicated untouched. Entity {A} gives an empty set.
            clipNeeded = filterDepartmentIds.retainAll(targetDepartmentsIds);
        } else {
            // Если у объекта нет списка отделов, фильтруем по всем целевым отделам
            filterDepartmentIds = targetDepartmentsIds;
            // Here the set passed on is the context's own target set and clipping is always
            // requested, so clipDepartments is called whenever the targets are non-empty.
            clipNeeded = true;
        }
        if (filterDepartmentIds.isEmpty()) {
            // All three conditions must hold to keep the object; otherwise an entity left with no
            // target department is sent as a deletion.
            if (replicationContext.isPushReplication() &&
                    isImportingOnRms(replicationContext) &&
                    isReferencedByAnotherObject(o, targetDepartmentsIds, replicationContext)) {
                //при импорте данных на RMS не удаляем их полностью, а помечаем сам объект удалённым, при этом его идентификатор сохраняется
                if (o instanceof PersistedEntity) {
                    ((PersistedEntity) o).setDeleted(true);
                }
                // Only PersistedEntity instances are flagged as deleted before replication; other
                // types go out unchanged on this path.
                return EntityReplicationAction.REPLICATE;
            }

            return EntityReplicationAction.REPLICATE_AS_DELETED;
        } else if (clipNeeded) {
            return clipDepartments(o, filterDepartmentIds);
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    /**
     * Проверяет, что на эту сущность где-то еще идет ссылка.
     * Данный метод переопределяется наследниками, если связанные сущности могут обновляться в других репликациях
     */
    public boolean isReferencedByAnotherObject(@NotNull T entity, @NotNull Set<Guid> targetDepartmentsIds, @NotNull ReplicationContext replicationContext){
        // By default nothing counts as referenced, so the base class always falls through to
        // REPLICATE_AS_DELETED for entities outside the targets.
        return false;
    }

    /**
     * Возвращает список отделов документа.<br>
     * Если этот список отличается от установленных на ПК отделов,
     * то документ будет отфильтрован.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Nullable
    public abstract Collection<? extends DepartmentEntity> getDepartments(T o);

    /**
     * Clips entity relative to target departments.
     * If entity becomes completely empty, then it'll be
     * deleted and replicated as deleted.
     * Method should be overridden if filtration required.
     * In other cases exception will be thrown.
     */
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull T o, Collection<Guid> targetDepartmentIds) {
        // Reached from processReplicatable only when the entity keeps at least one target
        // department but lost others, or when it reports no departments at all.
        throw new UnsupportedOperationException("No clipping processor defined for " + o.getClass().getName());
    }

    @Override
    public boolean isDeletionAllowed(@NotNull T entity, ReplicationContext replicationContext) {
        // Deletions coming from a chain node are always accepted, whatever departments the entity
        // has.
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            return true;
        }
        Collection<? extends DepartmentEntity> departments = getDepartments(entity);
        DepartmentEntity sourceDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
        // Deletion is allowed only for an entity bound to exactly the source department: {D1} from
        // source D1 passes, while {D1, D2}, an empty collection or null are refused.
        @SuppressWarnings("SuspiciousMethodCalls")  boolean allowDeletion = departments != null &&
                departments.size() == 1 &&
                departments.contains(sourceDepartment);
        if (!allowDeletion) {
            LOG.debug.format("Entity deletion prohibited from source department: %s. Entity departments: %s, entity: %s", sourceDepartment, departments, entity);
            return false;
        }
        return true;
    }
}
