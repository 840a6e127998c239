/*
 * Holds the per-class revision bounds and deleted-entity revisions produced by RevisionSelector.
 * The maps passed to create are stored without copying. Every getter returns null for a class that
 * is absent or whose value is null.
 */
package resto.replication.export;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.utils.Pair;

public class SelectedRevision {

    @NotNull
    private final Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions;
    @NotNull
    private final Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions;

    /**
     * Used by createEmpty; every lookup on such an instance returns null.
     */
    private SelectedRevision() {
        revisions = Maps.newLinkedHashMap();
        deletedEntitiesRevisions = Maps.newLinkedHashMap();
    }

    private SelectedRevision(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions,
                             @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        this.revisions = revisions;
        this.deletedEntitiesRevisions = deletedEntitiesRevisions;
    }

    public static SelectedRevision createEmpty() {
        return new SelectedRevision();
    }

    public static SelectedRevision create(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions,
                                          @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        return new SelectedRevision(revisions, deletedEntitiesRevisions);
    }

    @Nullable
    public Integer getMaxRevision(Class<? extends CachedEntity> clazz) {
        // The first element of the pair is the maximum revision.
        return revisions.get(clazz) == null ? null : revisions.get(clazz).getFirst();
    }

    @Nullable
    public Integer getMinRevision(Class<? extends CachedEntity> clazz) {
        // The second element of the pair is the minimum revision.
        return revisions.get(clazz) == null ? null : revisions.get(clazz).getSecond();
    }

    @Nullable
    public Integer getDeletedEntityRevision(Class<? extends CachedEntity> clazz) {
        // Null when the DeletedEntity table is absent or has no row for this class.
        return deletedEntitiesRevisions.get(clazz);
    }
}
