/*
 * Persistent, cached entity that records a class name whose replication is forced, with a reason
 * and an optional onlyNew or onlyUpdate restriction. Each new instance gets a fresh Guid. The
 * flags are nullable Booleans that read as false when null, and the constructor that sets them
 * rejects both being true.
 */
package resto.replication;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class ForcedReplicationClass extends CachedEntity {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String className;
    /**
     * Boxed so that a stored null is possible; the getters map null to false.
     */
    private Boolean onlyNew = Boolean.FALSE;
    private Boolean onlyUpdate = Boolean.FALSE;
    private String reason;

    /**
     * Keeps className non-null, as its annotations require.
     */
    protected ForcedReplicationClass() {
        this.className = "";
    }

    public ForcedReplicationClass(@org.jetbrains.annotations.NotNull String className,
                                  @org.jetbrains.annotations.NotNull String reason) {
        // Each new record gets a new id from Guid.next().
        super(Guid.next());
        this.className = className;
        this.reason = reason;
    }

    public ForcedReplicationClass(@org.jetbrains.annotations.NotNull String className,
                                  @org.jetbrains.annotations.NotNull String reason,
                                  boolean onlyNew, boolean onlyUpdate) {
        this(className, reason);
        // Checked after the delegated constructor runs, so passing true for both throws before the
        // flags are assigned.
        if (onlyNew && onlyUpdate) {
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");
        }
        this.onlyNew = onlyNew;
        this.onlyUpdate = onlyUpdate;
    }

    public int getItemsCount() {
        // Always returns 0; no field of this class counts items.
        return 0;
    }


    public String getReason(){
        return reason;
    }

    @org.jetbrains.annotations.NotNull
    public String getClassName() {
        return className;
    }

    public void setClassName(@org.jetbrains.annotations.NotNull String className) {
        this.className = className;
    }

    public boolean isOnlyNew() {
        return Boolean.TRUE.equals(onlyNew);
    }

    public boolean isOnlyUpdate() {
        return Boolean.TRUE.equals(onlyUpdate);
    }

    @Override
    public String toStringOverride() {
        // Reads the flags through the getters, so a stored null is shown as false.
        return String.format("ForcedReplicationClass{id=%s, className='%s', reason=%s, onlyNew=%s, onlyUpdate=%s}",
            getId(),
            className,
            reason,
            isOnlyNew(),
            isOnlyUpdate());
    }
}
