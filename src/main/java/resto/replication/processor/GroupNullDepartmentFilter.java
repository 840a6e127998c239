/*
 * Decides whether a group replicates, with the department rule applied by the parent
 * departmentable filter. Pull imports pass every group. When the source is not a chain node, the
 * parent decides alone; when it is, groups with no department are dropped first. getDepartments
 * feeds the parent one department or none.
 */
package resto.replication.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.replication.ReplicationContext;
import resto.utils.collect.CollectionsUtil;

/**
 * Фильтр репликации групп. Если источник репликации - сетевой узел,
 * группы без подразделения не реплицируются.
 */
public class GroupNullDepartmentFilter extends AbstractDepartmentableFilter<Group> {
    public GroupNullDepartmentFilter() {
        super(Group.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Group entity, @NotNull ReplicationContext replicationContext) {
        // This check runs first, so a pull-based import replicates every group before any
        // source-node or department test.
        if (!replicationContext.isPushReplication() && isImporting(replicationContext)) {
            return EntityReplicationAction.REPLICATE;
        }

        if (!replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            return super.processReplicatable(entity, replicationContext);
        }

        //>>> сетевой экспорт/импорт
        if (entity.getDepartment() == null) return EntityReplicationAction.NOT_REPLICATE;
        else return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(@Nullable Group entity) {
        // A null group, or a group without a department, yields an empty set, never a set holding
        // null.
        return CollectionsUtil.singletonOrEmptySet(entity == null ? null : entity.getDepartment());
    }
}
