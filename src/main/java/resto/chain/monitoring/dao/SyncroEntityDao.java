/*
 * Finds and lazily creates the synchronization record of a department by reading an in-memory
 * index keyed by department. The constructor registers that index with the entity manager, and
 * getFor reads only the index, never the store. getOrCreateFor calls getFor first and saves a new
 * record through the same manager only when the index has nothing for that department.
 */
package resto.chain.monitoring.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;
import resto.rpc.NotTransacted;

public class SyncroEntityDao {

    /**
     * Индекс объектов синхронизации с подразделением.
     */
    private final DefaultIndexedView<SynchroEntity, DepartmentEntity, Guid, Guid> indexSynchroEntityByDepartment =
            new DefaultIndexedView<SynchroEntity, DepartmentEntity, Guid, Guid>("SyncroEntity_department",
            synchroEntity -> synchroEntity.getDepartment(),
            IndexHashingStrategy.IDENTITY, Predicates.<Object>alwaysTrue(),
            Entity.FUNCTION_ID, Ordering.natural(),
            Entity.FUNCTION_ID, Ordering.natural());
    private final EntityManager em;

    public SyncroEntityDao(AbstractMemoryEntityManager em) {
        this.em = em;
        // Registering the view on the manager the DAO was built with is what ties the index to
        // SynchroEntity; getFor has no other source of data.
        em.addIndexedView(SynchroEntity.class, indexSynchroEntityByDepartment);
    }

    @Transactional
    @NotNull
    public SynchroEntity getOrCreateFor(@NotNull DepartmentEntity department) {
        SynchroEntity synchroEntity = getFor(department);
        if (synchroEntity == null)
        {
            // A new record starts in NODATA status with its last two constructor arguments null
            // and gets a fresh Guid.
            synchroEntity = new SynchroEntity(Guid.next(), department, SynchroEntityStatus.NODATA, null, null);
            em.save(synchroEntity);
        }
        return synchroEntity;
    }

    @NotTransacted
    @Nullable
    public SynchroEntity getFor(@NotNull DepartmentEntity department) {
        KeyedSortedSet<SynchroEntity, Guid> entities = indexSynchroEntityByDepartment.getElements(department);
        // Returns null when the department has no set in the index; otherwise returns the
        // lowest-id element of its set.
        return entities == null ? null : entities.first();
    }
}
