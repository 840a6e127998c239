/*
 * Counts the entities that committed transactions created, updated and deleted, per entity class,
 * along with the number of committed transactions. The counters only grow; getStatistic returns a
 * snapshot and reset clears them (for example after the statistic has been sent or logged).
 */
package resto.db;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.jetbrains.annotations.NotNull;

public class EntityStatisticCollectorService {

    /** Kind of change counted for an entity class. */
    public enum ChangeType {
        CREATED,
        UPDATED,
        DELETED
    }

    private final Map<String, AtomicLongArray> counters = new ConcurrentHashMap<>();
    private final AtomicLong transactionsCount = new AtomicLong();

    /** Registers one committed transaction and the entities it created, updated and deleted. */
    public void collectStatistic(@NotNull Collection<? extends CachedEntity> created,
                                 @NotNull Collection<? extends CachedEntity> updated,
                                 @NotNull Collection<? extends CachedEntity> deleted) {
        transactionsCount.incrementAndGet();
        count(created, ChangeType.CREATED);
        count(updated, ChangeType.UPDATED);
        count(deleted, ChangeType.DELETED);
    }

    private void count(@NotNull Collection<? extends CachedEntity> entities, @NotNull ChangeType type) {
        for (CachedEntity entity : entities) {
            if (entity != null) {
                counters.computeIfAbsent(entity.getClass().getSimpleName(),
                        k -> new AtomicLongArray(ChangeType.values().length))
                        .incrementAndGet(type.ordinal());
            }
        }
    }

    /** Number of committed transactions registered since the last reset. */
    public long getTransactionsCount() {
        return transactionsCount.get();
    }

    /** Snapshot: entity class simple name -> change type -> count; classes sorted by name. */
    @NotNull
    public Map<String, Map<ChangeType, Long>> getStatistic() {
        Map<String, Map<ChangeType, Long>> result = new TreeMap<>();
        counters.forEach((className, values) -> {
            Map<ChangeType, Long> byType = new TreeMap<>();
            for (ChangeType type : ChangeType.values()) {
                byType.put(type, values.get(type.ordinal()));
            }
            result.put(className, byType);
        });
        return result;
    }

    /** Count of changes of the given type to entities of the class with the given simple name. */
    public long getCount(@NotNull String classSimpleName, @NotNull ChangeType type) {
        AtomicLongArray values = counters.get(classSimpleName);
        return values == null ? 0 : values.get(type.ordinal());
    }

    public void reset() {
        counters.clear();
        transactionsCount.set(0);
    }

    @Override
    public String toString() {
        return "EntityStatistic{transactions=" + transactionsCount.get() + ", " + getStatistic() + "}";
    }
}
