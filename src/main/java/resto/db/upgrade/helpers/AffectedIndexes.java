/*
 * Collects two maps from index descriptions to strings, one for removed indexes and one for
 * created indexes, so results from several steps can be merged with add and reset with clear.
 */
package resto.db.upgrade.helpers;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.IndexDescription;

public class AffectedIndexes {
    @NotNull
    private final Map<IndexDescription, String> removedIndexes;
    @NotNull
    private final Map<IndexDescription, String> createdIndexes;

    /**
     * The given maps are stored as they are, so the caller, the getters and later add or clear
     * calls all work on the same map objects; empty() supplies fresh mutable HashMaps.
     */
    public AffectedIndexes(@NotNull Map<IndexDescription, String> removedIndexes,
                           @NotNull Map<IndexDescription, String> createdIndexes) {
        this.removedIndexes = removedIndexes;
        this.createdIndexes = createdIndexes;
    }

    public static AffectedIndexes empty() {
        return new AffectedIndexes(new HashMap<>(), new HashMap<>());
    }

    public void clear() {
        removedIndexes.clear();
        createdIndexes.clear();
    }

    /**
     * Entries from the argument overwrite existing entries that have an equal key.
     */
    public void add(@NotNull AffectedIndexes affectedIndexes) {
        removedIndexes.putAll(affectedIndexes.removedIndexes);
        createdIndexes.putAll(affectedIndexes.createdIndexes);
    }

    public boolean isEmpty() {
        return removedIndexes.isEmpty() && createdIndexes.isEmpty();
    }

    @NotNull
    public Map<IndexDescription, String> getRemovedIndexes() {
        return removedIndexes;
    }

    @NotNull
    public Map<IndexDescription, String> getCreatedIndexes() {
        return createdIndexes;
    }
}
