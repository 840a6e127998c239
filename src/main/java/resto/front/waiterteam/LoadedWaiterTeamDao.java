/*
 * Keeps two in-memory indexed views, one grouping WaiterTeam entities and one grouping
 * WaiterTeamAssignments entities by department, and answers department lookups from them. The
 * constructor builds both views and registers them with the entity manager, and every query reads
 * from those views. A department can hold several assignment entities. Each read picks the one
 * that sorts first by Entity.ENTITY_CLASS_ID_COMPARATOR, so the three assignment methods agree on
 * the same entity, and only getOrCreateAssignmentsInDepartment marks the others deleted.
 */
package resto.front.waiterteam;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Фасад доступа к AEM.
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedWaiterTeamDao implements WaiterTeamDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Коллекция для хранения команды и связанного департамента.
     */
    private final DefaultIndexedView<WaiterTeam, DepartmentEntity, String, Guid> indexTeamByDepartment;

    /**
     * Коллекция для хранения назначений и связанного департамента.
     */
    private final DefaultIndexedView<WaiterTeamAssignments, DepartmentEntity, Guid, Guid> indexAssignmentsByDepartment;

    /**
     * Менеджер сущностей.
     */
    @NotNull
    private final AbstractMemoryEntityManager entityManager;

    public LoadedWaiterTeamDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // The team view accepts every entity through Predicates.alwaysTrue, so deleted teams are
        // not filtered out here, unlike in the assignments view below.
        indexTeamByDepartment = new DefaultIndexedView<>(
                "WaiterTeam_department",
                WaiterTeam::getDepartment,
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                LocalizableNamePersistedEntity::getName,
                Ordering.natural()
        );
        // The assignments view skips null and deleted entities, so extra assignments that have
        // been marked deleted no longer count for their department.
        indexAssignmentsByDepartment = new DefaultIndexedView<>(
                "WaiterTeamAssignments_department",
                WaiterTeamAssignments::getDepartment,
                IndexHashingStrategy.EQUALITY,
                assignment -> assignment != null && !assignment.isDeleted(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                Entity::getId,
                Ordering.natural()
        );
        this.entityManager = entityManager;
        entityManager.addIndexedView(WaiterTeam.class, indexTeamByDepartment);
        entityManager.addIndexedView(WaiterTeamAssignments.class, indexAssignmentsByDepartment);
    }

    @NotNull
    @Override
    public Collection<WaiterTeam> getAllTeamsByDepartment(@NotNull DepartmentEntity department) {
        return indexTeamByDepartment.getAll(department);
    }

    /**
     * Возвращает назначение {@link WaiterTeamAssignments} в департаменте текущего узла.
     * Если назначение отсутствует, то оно создаётся.
     * Если назначение присутствует, то существует возможность, что оно не одно.
     * В таком случае, оно выбирается по {@link Entity#ENTITY_CLASS_ID_COMPARATOR}, а остальные помечаются удалёнными.
     * @return назначение {@link WaiterTeamAssignments} в департаменте текущего узла.
     */
    @NotNull
    @Override
    public WaiterTeamAssignments getOrCreateAssignmentsInDepartment() {
        // This check runs before the department lookup, so a refused call neither saves a new
        // entity nor marks any as deleted.
        WaiterTeamDao.assertModificationsAllowed();
        // Throws NullPointerException if the current node has no department, so an assignment is
        // never created without one.
        DepartmentEntity department = Objects.requireNonNull(ServerInstance.getCurrent().getCurrentNode().getRmsDepartment());
        Collection<WaiterTeamAssignments> assignments = indexAssignmentsByDepartment.getAll(department);
        if (assignments.size() == 1) {
            return assignments.iterator().next();
        }
        if (assignments.isEmpty()) {
            WaiterTeamAssignments teamAssignments = new WaiterTeamAssignments(Guid.next(), department);
            entityManager.save(teamAssignments);
            return teamAssignments;
        }

        LOG.warn.format(
                "More than one WaiterTeamAssignments entities found for department: %s, entities: %s",
                department,
                assignments
        );
        // Example: for entities A and B where A sorts first by the comparator, A is returned and B
        // is marked deleted. get() cannot fail because this branch always has at least two
        // elements.
        WaiterTeamAssignments actualAssignments = assignments.stream().min(Entity.ENTITY_CLASS_ID_COMPARATOR).get();
        // Deletion runs over a copy in case the collection from the view reflects entities leaving
        // it as they become deleted.
        Collection<WaiterTeamAssignments> assignmentsToDelete = new ArrayList<>(assignments);
        assignmentsToDelete.stream()
                .filter(assignment -> !assignment.equals(actualAssignments))
                .forEach(PersistedEntity::markDeleted);

        return actualAssignments;
    }

    @Nullable
    @Override
    public WaiterTeamAssignments getAssignmentsByDepartment(@NotNull DepartmentEntity department) {
        Collection<WaiterTeamAssignments> all = indexAssignmentsByDepartment.getAll(department);
        // Returns null when the department has no non-deleted assignments. With duplicates it
        // picks the same entity that getOrCreateAssignmentsInDepartment keeps, but it marks
        // nothing deleted.
        return all.stream().min(Entity.ENTITY_CLASS_ID_COMPARATOR).orElse(null);
    }

    @NotNull
    @Override
    public Collection<WaiterTeamAssignments> getAssignments() {
        Collection<WaiterTeamAssignments> allAssignments = entityManager.getAllNotDeletedCopy(WaiterTeamAssignments.class);
        // Sorting before toMap, whose merge function keeps the first value, leaves one entity per
        // department, the one that sorts first. Example: if department D has X ordered before Y, X
        // stays. The returned values follow the map's order, not the sort.
        return allAssignments.stream()
                  .sorted(Entity.ENTITY_CLASS_ID_COMPARATOR)
                  .collect(Collectors.toMap(Departmentable::getDepartment, it -> it, (id1, id2) -> id1))
                  .values();
    }
}
