/*
 * Immutable key used to count how many entities each processor gave a given action, per entity
 * class, in the filtering logs. It stores simple class names and the change id, not object
 * references, so counts from different instances of the same processor class add up together. The
 * hash is computed once at construction because every field is final.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;

class DataProcessorActionKey {
    /**
     * These fields are protected so that DataProcessorUtil.logFilteredOutCount can read them
     * directly.
     */
    protected final String processorClassName;
    protected final String processorChangeId;
    protected final String entityClassName;
    protected final EntityReplicationAction action;

    private final int hashCode;
    private DataProcessorActionKey(@NotNull DataProcessor<?> processor, @NotNull Class<? extends CachedEntity> entityClass, @NotNull EntityReplicationAction action) {
        this.processorClassName = processor.getClass().getSimpleName();
        this.processorChangeId = processor.getChangeId();
        this.entityClassName = entityClass.getSimpleName();
        this.action = action;
        // Must run last in the constructor, because hashCodeImpl reads the fields assigned above.
        this.hashCode = hashCodeImpl();
    }

    @NotNull
    protected static DataProcessorActionKey of(@NotNull DataProcessor<?> processor,
                                               @NotNull Class<? extends CachedEntity> entityClass,
                                               @NotNull EntityReplicationAction entityReplicationAction) {
        return new DataProcessorActionKey(processor, entityClass, entityReplicationAction);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DataProcessorActionKey that = (DataProcessorActionKey) o;
        // Comparing the cached hashes first rejects most unequal keys without comparing strings.
        return hashCode == that.hashCode &&
                Objects.equals(processorClassName, that.processorClassName) &&
                Objects.equals(processorChangeId, that.processorChangeId) &&
                Objects.equals(entityClassName, that.entityClassName) &&
                action == that.action;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    private int hashCodeImpl() {
        // hashCodeImpl runs while the hashCode field is still 0, so that term adds the same value
        // to every key.
        return Objects.hash(processorClassName, processorChangeId, entityClassName, action, hashCode);
    }
}
