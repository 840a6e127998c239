/*
 * Carries the entity sets that a replication step still has to load, so that the catching code can
 * load them before continuing. The constructor puts both set sizes into the message, and the
 * getters return the same set instances it was given, along with a logger for the handler to use.
 */
package resto.replication;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.RestoException;
import resto.db.CachedEntity;
import resto.utils.log4j.RestoLogger;

/**
 * Содержит список сущностей, которые необходимо дозагрузить.
 */
public class ReplicationPreloadRequiredException extends RestoException {
    @NotNull
    private final Set<CachedEntity> preloadEntities;

    @NotNull
    private final Set<CachedEntity> uninitializedEntities;

    @NotNull
    private final RestoLogger logger;

    public ReplicationPreloadRequiredException(@NotNull Set<CachedEntity> preloadEntities, @NotNull Set<CachedEntity> uninitializedEntities, @NotNull RestoLogger logger) {
        // The message is built from the set sizes at construction time. Entities added to the sets
        // later change the getters' results but not the message, for example "Need to load 5
        // entities, including 2 uninitialized".
        super(Err.RMS_38584_1, null, "Need to load %d entities, including %d uninitialized", preloadEntities.size(), uninitializedEntities.size());
        this.preloadEntities = preloadEntities;
        this.uninitializedEntities = uninitializedEntities;
        this.logger = logger;
    }

    @NotNull
    public Set<CachedEntity> getPreloadEntities() {
        return preloadEntities;
    }

    @NotNull
    public Set<CachedEntity> getUninitializedEntities() {
        return uninitializedEntities;
    }

    @NotNull
    public RestoLogger getLogger() {
        return logger;
    }
}
