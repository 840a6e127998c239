/*
 * Base for sources of entity updates visible to a client type. The convenience getUpdate turns a
 * client type into its set of included entity types through context and hands off to the abstract
 * overload. getFilteredEntitiesByIds loads entities from the subclass's EntityManager and drops
 * those the client may not see.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;

public abstract class UpdateManager {

    protected final Context context;

    protected UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Gets updates limited to the entity types included for the client type.
     *
     * @param fromRevision - version number specified by caller
     * @param clientType specifies what objects are visible
     *
     */
    public EntitiesUpdate getUpdate(int fromRevision, @Nullable String clientType, boolean useRawEntities) {
        return getUpdate(fromRevision, context.getIncludedTypesForClient(clientType), clientType, useRawEntities);
    }

    public abstract EntitiesUpdate getUpdate(int fromRevision, Collection<Class<? extends PersistedEntity>> includedTypes, @Nullable String clientType, boolean useRawEntities);

    public abstract @NotNull
    Map<Class<?>, Integer> getFilteredLastRevisions(int revision, Collection<Class<?>> classes);

    public abstract void waitForData(@Nullable String clientType, int fromRevision, long timeout, boolean useRawEntities);

    protected abstract EntityManager getEntityManager();

    /**
     * Each id is loaded with getStrict and kept only if its exact runtime class is in the client's
     * set, so a subclass of an included type is filtered out. Results follow the order of ids, and
     * a repeated id yields a repeated entry.
     */
    public Collection<ByValue<PersistedEntity>> getFilteredEntitiesByIds(@NotNull Collection<Guid> ids, @Nullable String clientType) {
        Set<Class<? extends PersistedEntity>> classesForClient = context.getIncludedTypesForClient(clientType);
        final EntityManager em = getEntityManager();

        List<ByValue<PersistedEntity>> entities =
                ids.stream()
                        .map(id -> em.getStrict(PersistedEntity.class, id))
                        .filter(entity -> classesForClient.contains(entity.getClass()))
                        .map(ByValue::wrap)
                        .collect(Collectors.toList());
        return entities;
    }
}
