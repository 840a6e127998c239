/*
 * Lets every quick label through outside push replication. During a push, the base department
 * filter decides, working from the single department the label holds.
 */
package resto.replication.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.front.setup.QuickLabels;
import resto.replication.ReplicationContext;
import resto.utils.collect.CollectionsUtil;

/**
 * Фильтрует быстрые этикетки по подразделению при push-репликации.
 */
public class QuickLabelsDepartmentFilter extends AbstractDepartmentableFilter<QuickLabels>  {

  public QuickLabelsDepartmentFilter() {
    super(QuickLabels.class);
  }

  @Override
  public EntityReplicationAction processReplicatable(@NotNull QuickLabels entity, @NotNull ReplicationContext replicationContext) {
    if (!replicationContext.isPushReplication()) {
      return EntityReplicationAction.REPLICATE;
    }
    return super.processReplicatable(entity, replicationContext);
  }

  @Override
  public Collection<? extends DepartmentEntity> getDepartments(@Nullable QuickLabels entity) {
    // A null entity, or a label with no department, yields an empty set; otherwise the set holds
    // that one department.
    return CollectionsUtil.singletonOrEmptySet(entity == null ? null : entity.getDepartment());
  }
}
