/*
 * A reference to an entity that is not stored here: which entity is referenced, which entity
 * refers to it and by which property path. Equal when the three are equal.
 */
package resto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;

public class MissingReference {
    @NotNull
    private final CachedEntityInfo referenced;
    @NotNull
    private final CachedEntityInfo checking;
    @NotNull
    private final String path;
    @NotNull
    private final String description;

    public MissingReference(@NotNull CachedEntity referencedEntity, @NotNull CachedEntity checkingEntity, @NotNull String path) {
        this.referenced = CachedEntityInfo.of(referencedEntity);
        this.checking = CachedEntityInfo.of(checkingEntity);
        this.path = path;
        this.description = String.format("%s is referenced by %s via '%s'",
                Entity.defaultToString(referencedEntity), Entity.defaultToString(checkingEntity), path);
    }

    /**
     * The missing entity.
     */
    @NotNull
    public CachedEntityInfo getReferenced() {
        return referenced;
    }

    /**
     * The entity that refers to the missing one.
     */
    @NotNull
    public CachedEntityInfo getChecking() {
        return checking;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MissingReference that = (MissingReference) o;
        return referenced.equals(that.referenced) && checking.equals(that.checking) && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(referenced, checking, path);
    }

    @Override
    public String toString() {
        return description;
    }
}
