/*
 * Decides for each corporate entity whether it is sent normally, sent as deleted, or not sent. The
 * source check passes for chain nodes, or when the entity is linked to the source's department.
 * The target check passes for chain or call-center targets, or when the entity is linked to a
 * department from getTargetDepartmentIds, which subclasses may override. An entity is linked when
 * it is an ancestor or a descendant of a department, found by walking getParent chains.
 */
package resto.replication.processor;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AbstractEntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

public class CorporatedEntityOldFilter extends AbstractDataProcessor<CorporatedEntity> { // NOPMD
    public static final String CHANGE_ID = "CorporatedEntityOldFilter";

    public CorporatedEntityOldFilter() {
        super(CorporatedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        final SourceTargetPair pair = replicationContext.getSourceTargetPair();
        // Failing the source test returns NOT_REPLICATE here, so the target test runs only for
        // entities the source owns.
        final boolean belongsToSource = pair.getSource().isChainNode() || isBelongToDepartments(entity, Sets.newHashSet(pair.getSource().getRmsDepartment().getId()));
        if (!belongsToSource) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        // An entity the source owns but that lies outside the target's departments is sent as
        // deleted, not skipped.
        final boolean belongsToTarget = shouldBeSentWithoutFiltering(pair, entity, replicationContext) || isBelongToDepartments(entity, getTargetDepartmentIds(pair, replicationContext));
        if (!belongsToTarget) {
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        }

        return EntityReplicationAction.REPLICATE;
    }

    private static boolean shouldBeSentWithoutFiltering(SourceTargetPair pair, @NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        if (pair.getTarget().isChainNode()) {
            // на узел сети сущности отправляются без фильтрации
            return true;
        }

        if (pair.getTarget().getRmsDepartment().isCallCenter()) {
            // корпоративные сущности для колл-центра не фильтруются
            return true;
        }

        return false;
    }

    protected Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        return replicationContext.getTargetDepartmentsForFiltering();
    }

    /**
     * With an empty department set the loop does nothing and the final walk finds no match, giving
     * false; an id with no DepartmentEntity gives true at once.
     */
    private static boolean isBelongToDepartments(@NotNull CorporatedEntity entity, @Nullable Set<Guid> departments) {
        AbstractEntityManager aem = RestoServiceLocator.get(AbstractEntityManager.class);
        Set<Guid> parents = Collections.singleton(entity.getId());

        for (Guid departmentId : departments) {
            final DepartmentEntity dep = aem.get(DepartmentEntity.class, departmentId);
            if (dep == null) { // department not found
                return true;
            }
            if (isChildOfAny(dep, parents)) { // the department lies under the entity
                return true;
            }
        }
        // maybe parents are linked with departments?
        return isChildOfAny(entity, departments);
    }

    /**
     * Example: entity E has parent P and the set is {P}; the walk checks E, then P, finds P and
     * returns true.
     */
    private static boolean isChildOfAny(@NotNull CorporatedEntity child, @NotNull Set<Guid> parentIds) {
        CorporatedEntity parent = child;
        while (parent != null) {
            if (parentIds.contains(parent.getId())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
