/*
 * Persisted global replication settings: whether schedules are allowed, and the departments queued
 * for immediate replication, each with the operation info that requested it. Mutators wrap changes
 * in updating() and update(). The add and remove methods check membership first and skip the write
 * when nothing would change. ReplicationState removes a source department from the queue after a
 * successful replication to a chain node.
 */
package resto.replication;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.employees.OperationInfoCommented;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ReplicationStateSettings extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Starts true, matching the DefaultBool(true) annotation.
     */
    @DefaultBool(true)
    private boolean allowSchedules = true;

    /**
     * Точки, для которых следует выполнить репликацию, с информацией об операции, запросившей её.
     * */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, OperationInfoCommented> departmentsToReplicateNow = new LinkedHashMap<>();

    protected ReplicationStateSettings() {
    }

    public ReplicationStateSettings(Guid id) {
        super(id);
    }

    public boolean isAllowSchedules() {
        return allowSchedules;
    }

    public void setAllowSchedules(boolean allowSchedules) {
        updating();
        this.allowSchedules = allowSchedules;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, OperationInfoCommented> getDepartmentsToReplicateNow() {
        // The returned map is read-only, so changes must go through the add and remove methods.
        return Collections.unmodifiableMap(departmentsToReplicateNow);
    }

    public boolean containsDepartmentToReplicateNow(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        return departmentsToReplicateNow.containsKey(department.getId());
    }

    public void addDepartmentsToReplicateNow(@org.jetbrains.annotations.NotNull Collection<DepartmentEntity> departments,
                                             @org.jetbrains.annotations.NotNull OperationInfoCommented info)
    {
        Collection<Guid> ids = EntityUtil.getEntitiesIds(departments);
        // When every id is already queued, nothing is written. Otherwise putIfAbsent adds the
        // missing ids and keeps the first info for ids already present. For example, queued {A}
        // plus a request for {A, B} with info X adds B with X and leaves A's info unchanged.
        if (!departmentsToReplicateNow.keySet().containsAll(ids)) {
            updating();
            ids.forEach(id -> departmentsToReplicateNow.putIfAbsent(id, info));
            update();
        }
    }

    public void removeDepartmentsToReplicateNow(@org.jetbrains.annotations.NotNull Collection<DepartmentEntity> departments) {
        Collection<Guid> ids = EntityUtil.getEntitiesIds(departments);
        if (!Collections.disjoint(departmentsToReplicateNow.keySet(), ids)) {
            updating();
            departmentsToReplicateNow.keySet().removeAll(ids);
            update();
        }
    }

    public void removeDepartmentsToReplicateNow(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // The entity is touched only when this department is actually queued.
        if (departmentsToReplicateNow.containsKey(department.getId())) {
            updating();
            departmentsToReplicateNow.remove(department.getId());
            update();
        }
    }
}
