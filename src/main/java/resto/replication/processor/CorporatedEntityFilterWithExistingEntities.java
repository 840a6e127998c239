/*
 * Extends the older corporate entity filter so that target departments can come from entities
 * already seen in the current replication. Each entity passing processReplicatable is first
 * recorded in a collection held in the replication context and then judged by the parent logic.
 * When the parent asks for target departments, the recorded DepartmentEntity ids are used instead.
 * This happens only on a non-chain server and only if at least one department was recorded;
 * otherwise the parent's department set is used.
 */
package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;
import resto.replication.SourceTargetPair;

/**
 * Фильтрует {@link CorporatedEntity}, используя в качестве целевых подразделений
 * подразделения, уже прошедшие через фильтр в рамках текущей репликации.
 *
 */
public class CorporatedEntityFilterWithExistingEntities extends CorporatedEntityOldFilter { // NOPMD

    /**
     * Factory handed to getContextLocal together with this filter; it yields a fresh empty HashSet
     * for collecting entities.
     */
    private final Function<ReplicationContext, Collection<CorporatedEntity>> existingEntitiesContext =
            context -> Sets.newHashSet();

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        final Collection<CorporatedEntity> existingEntities = replicationContext.getContextLocal(this, existingEntitiesContext);
        // Recorded before the parent runs, so a department being processed is already among the
        // target departments for its own check, and it stays recorded even if the parent rejects
        // it.
        existingEntities.add(entity);
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    protected @Nullable Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        final Collection<CorporatedEntity> existingEntities = replicationContext.getContextLocal(this, existingEntitiesContext);
        Set<Guid> departments = new HashSet<>();

        if(!ServerInstance.isChain()) {
            for (CachedEntity couldBeDepartment : existingEntities) {
                if(couldBeDepartment instanceof DepartmentEntity)
                    departments.add(couldBeDepartment.getId());
            }
        }

        if(departments.isEmpty()) {
            // нет существующих департаментов, используем поведение родительского фильтра
            departments = super.getTargetDepartmentIds(pair, replicationContext);
        }

        return departments;
    }
}
