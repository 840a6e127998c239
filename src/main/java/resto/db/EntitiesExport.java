/*
 * Groups the entities of one type for export into three collections: existing entities and missing
 * referenced entities, each keyed by id, plus deleted-entity records. Both public constructors
 * copy their input into new insertion-ordered collections, so later changes to the caller's inputs
 * do not reach the export. The getters hand out those same internal collections, so changes made
 * through them do alter this export and its size().
 */
package resto.db;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.deleted.DeletedEntityInfo;

public class EntitiesExport<T extends CachedEntity> {
    @NotNull
    private final Map<Guid, T> existingEntities;

    @NotNull
    private final Map<Guid, T> missingReferencedEntities;

    @NotNull
    private final Set<DeletedEntityInfo> deletedEntities;

    /**
     * Leaves all three collections empty but non-null, so the getters and size() work on a bare
     * instance.
     */
    protected EntitiesExport() {
        existingEntities = new LinkedHashMap<Guid, T>();
        missingReferencedEntities = new LinkedHashMap<Guid, T>();
        deletedEntities = new LinkedHashSet<>();
    }

    public EntitiesExport(
        @Nullable final Collection<T> existingEntities,
        @Nullable final Collection<T> missingReferencedEntities,
        @Nullable final Collection<DeletedEntityInfo> deletedEntities
    ) {
        this.existingEntities = new LinkedHashMap<Guid, T>();
        this.missingReferencedEntities = new LinkedHashMap<Guid, T>();
        this.deletedEntities = new LinkedHashSet<DeletedEntityInfo>();

        // Each entity is keyed by its own getId(); if two entities share an id, the later one
        // replaces the earlier but keeps the first one's position in iteration order.
        if (existingEntities != null)
            existingEntities.stream().forEach(e -> this.existingEntities.put(e.getId(), e));

        if (missingReferencedEntities != null)
            missingReferencedEntities.stream().forEach(e -> this.missingReferencedEntities.put(e.getId(), e));

        if (deletedEntities != null)
            this.deletedEntities.addAll(deletedEntities);
    }

    /**
     * Unlike the collection-based constructor, this one has no null checks, so every argument must
     * be non-null; putAll keeps the given maps' own keys.
     */
    public EntitiesExport(
        @NotNull final Map<Guid, T> existingEntities,
        @NotNull final Map<Guid, T> missingReferencedEntities,
        @NotNull final Collection<DeletedEntityInfo> deletedEntities
    ) {
        this.existingEntities = new LinkedHashMap<Guid, T>();
        this.missingReferencedEntities = new LinkedHashMap<Guid, T>();
        this.deletedEntities = new LinkedHashSet<DeletedEntityInfo>();

        this.existingEntities.putAll(existingEntities);
        this.missingReferencedEntities.putAll(missingReferencedEntities);
        this.deletedEntities.addAll(deletedEntities);
    }

    @NotNull
    public Map<Guid, T> getExistingEntities() {
        return existingEntities;
    }

    @NotNull
    public Map<Guid, T> getMissingReferencedEntities() {
        return missingReferencedEntities;
    }

    @NotNull
    public Set<DeletedEntityInfo> getDeletedEntities() {
        return deletedEntities;
    }

    /**
     * Counts entries, not distinct ids: an id present in both maps counts twice, so 2 existing, 1
     * referenced and 3 deleted give 6.
     */
    public int size() {
        return existingEntities.size() + missingReferencedEntities.size() + deletedEntities.size();
    }

    @Override
    public String toString() {
        return String.format("EntitiesExport{" +
            "existing: %s" +
            ", referenced: %s" +
            ", deleted: %s"
            , existingEntities, missingReferencedEntities, deletedEntities);
    }
}
