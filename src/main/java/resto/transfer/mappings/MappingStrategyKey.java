/*
 * Pairs an entity class with a mapping identifier class so the pair can act as a hash key. equals
 * and hashCode both use the two classes, so one strategy used for two entity classes gives two
 * distinct keys. Both fields are final and are set only in the constructor.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;

/**
 * Ключ стратегии сопоставления.
 */
public class MappingStrategyKey {
    private final Class<? extends PersistedEntity> entityClass;
    private final Class<? extends MappingIdentifier> strategyClass;

    public MappingStrategyKey(
            @NotNull Class<? extends PersistedEntity> entityClass,
            @NotNull Class<? extends MappingIdentifier> strategyClass) {
        this.entityClass = entityClass;
        this.strategyClass = strategyClass;
    }

    @NotNull
    public Class<? extends PersistedEntity> getEntityClass() {
        return entityClass;
    }

    @NotNull
    public Class<? extends MappingIdentifier> getStrategyClass() {
        return strategyClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain
        // MappingStrategyKey.
        if (o == null || getClass() != o.getClass()) return false;
        MappingStrategyKey that = (MappingStrategyKey) o;
        return Objects.equal(entityClass, that.entityClass) &&
                Objects.equal(strategyClass, that.strategyClass);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal keys in the same
        // bucket.
        return Objects.hashCode(entityClass, strategyClass);
    }
}
