/*
 * Finds among the store specifications held in memory the one with a given store predicate, so
 * that prepared assembly charts share one specification entity per predicate.
 */
package resto.back.store.recompute.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecificationEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;

public class LoadedStoreSpecificationEntityDao {

    @NotNull
    private final EntityManager entityManager;

    public LoadedStoreSpecificationEntityDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /** The stored specification whose predicate equals the given one, or null when there is none. */
    @Nullable
    public StoreSpecificationEntity getEntityByStoreSetPredicate(@NotNull SetPredicate<DepartmentEntity> storePredicate) {
        for (StoreSpecificationEntity entity : entityManager.getAll(StoreSpecificationEntity.class)) {
            if (storePredicate.equals(entity.getPredicate()))
                return entity;
        }
        return null;
    }
}
