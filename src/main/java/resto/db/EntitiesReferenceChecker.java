/*
 * Validates the references that cached entities hold to other cached entities by walking each
 * entity's foreign-key references breadth-first. The constructor registers a listener with the
 * EntityManager, so every created or updated CachedEntity is checked as soon as the event fires.
 * All three validation entry points share one traversal, tuned by flags for saved-state checking,
 * recursion into non-cacheable entities and preloading. The batch passes collect missing
 * references into an ordered set and throw one IncorrectReferenceException at the end, while a
 * same-id conflict throws at once.
 */
package resto.db;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.IncorrectReferenceException;
import resto.MissingReference;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ForeignKeysHelper;
import resto.utils.log4j.RestoLogger;

public abstract class EntitiesReferenceChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EntityManager entityManager;

    protected EntitiesReferenceChecker(EntityManager entityManager) {
        this.entityManager = entityManager;

        // The adapter is an inner class, so its events call this instance's
        // validateOnSaveOrUpdate, including any subclass override, from the moment the object is
        // constructed.
        entityManager.addListener(CachedEntity.class, new ObjectEventListenerAdapter());
    }

    /**
     * Проверяет, что сущности, на которые ссылается данная сущность, не имеют дубликатов.
     *
     * @param entity сущность для проверки
     */
    protected void validateOnSaveOrUpdate(CachedEntity entity) {
        // Only the duplicate-id rule applies here: checkIsSaved is false, so a reference to an
        // entity that was never stored is tolerated, and with a null collector nothing is
        // gathered.
        assertReferencedSavedAndNotDuplicated(
                entity,
                Collections.emptySet(),
                false,
                false,
                false,
                null
        );
    }

    /**
     * Проводит комплексную проверку уже сохранённых сущностей перед коммитом.
     */
    protected void validateBeforeCommit(Collection<CachedEntity> entities) {
        // LinkedHashSet keeps missing references in discovery order and drops entries that compare
        // equal.
        Collection<MissingReference> missingReferencedEntities = new LinkedHashSet<>();
        for (CachedEntity entity : entities) {
            assertReferencedSavedAndNotDuplicated(
                    entity,
                    Collections.emptySet(),
                    true,
                    false,
                    false,
                    missingReferencedEntities
            );
        }
        // Throwing after the loop reports the missing references of every entity in one exception
        // instead of stopping at the first.
        if (!missingReferencedEntities.isEmpty()) {
            throw new IncorrectReferenceException(missingReferencedEntities);
        }
    }

    /**
     * Проводит комплексную проверку после десериализации.
     * Если после десериализации сущности содержат ссылки на отсутствующие сущности, бросается исключение.
     */
    public void validateAfterDeserialization(
            @NotNull Iterable<CachedEntity> entities,
            @NotNull Collection<CachedEntity> referencedEntities
    ) {
        Collection<MissingReference> missingReferencedEntities = new LinkedHashSet<>();
        for (CachedEntity entity : entities) {
            // All flags are on: entities in referencedEntities count as present, non-cacheable
            // referenced entities are traversed as well, and loaders that require preload are
            // treated as cacheable.
            assertReferencedSavedAndNotDuplicated(
                    entity,
                    referencedEntities,
                    true,
                    true,
                    true,
                    missingReferencedEntities
            );
        }
        if (!missingReferencedEntities.isEmpty()) {
            throw new IncorrectReferenceException(missingReferencedEntities);
        }
    }

    /**
     * A reference is checked only when the referenced entity is neither the referencing one, nor
     * in the EntityManager, nor in referencedEntities. If no stored entity has its id, it is
     * missing (reported only when checkIsSaved is set). If another instance has that id, it is a
     * duplicate and throws at once. Both outcomes apply only when the referenced loader counts as
     * cacheable. With a null collector, a missing reference throws immediately.
     */
    private void assertReferencedSavedAndNotDuplicated(
            @NotNull CachedEntity entityToCheck,
            @NotNull Collection<CachedEntity> referencedEntities,
            boolean checkIsSaved,
            boolean recurseIntoNonCachedEntities,
            boolean preloadingEnabled,
            @Nullable Collection<MissingReference> missingReferencedEntities
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Validating entity %s references are not duplicated%s%s", entityToCheck, checkIsSaved ? " and saved" : "", preloadingEnabled ? " (preloading enabled)" : ""));
        }

        // Only the start entity is queued at first, plus, when recursion is on, referenced
        // entities whose loader is not cacheable; cacheable entities are checked but never
        // descended into.
        Queue<CachedEntity> entitiesToCheck = new ArrayDeque<>();
        Set<CachedEntity> queuedEntities = Collections.newSetFromMap(new IdentityHashMap<>());
        queuedEntities.add(entityToCheck);
        entitiesToCheck.add(entityToCheck);
        while (!entitiesToCheck.isEmpty()) {
            CachedEntity entity = entitiesToCheck.poll();
            Map<String, CachedEntity> pathToReferencedEntityMap = ForeignKeysHelper.getAllReferencedEntities(entity);
            for (Map.Entry<String, CachedEntity> entry : pathToReferencedEntityMap.entrySet()) {
                String path = entry.getKey();
                CachedEntity referencedEntity = entry.getValue();
                // The null-id check is on the referenced entity.
                if (referencedEntity.getId() == null) {
                    throw IncorrectReferenceException.newNullId().format("Entity refers another entity with null id: '%s' is referenced by '%s' via '%s' path", referencedEntity, entity, path);
                }
                CachedEntityLoader cachedEntityLoader = AllEntityLoaders.<CachedEntity>getEntityLoader(referencedEntity.getClass());
                // && binds tighter than ||, so this means cacheable || (preloadRequired &&
                // preloadingEnabled); a non-cacheable loader that requires preload counts as
                // cacheable only during deserialization validation.
                boolean loaderIsCacheable = cachedEntityLoader.isCacheable() || cachedEntityLoader.isPreloadRequired() && preloadingEnabled;
                // Uses the plain isCacheable flag rather than loaderIsCacheable, so
                // preload-required entities are still descended into when recursion is on.
                if (recurseIntoNonCachedEntities && !cachedEntityLoader.isCacheable() && queuedEntities.add(referencedEntity)) {
                    entitiesToCheck.add(referencedEntity);
                }
                // Self-references are skipped.
                if (!entity.equals(referencedEntity)) {
                    // An instance the EntityManager already holds needs no further check.
                    if (!entityManager.contains(referencedEntity)) {
                        if (!referencedEntities.contains(referencedEntity)) {
                            // Looks up by data class and id to learn whether an entity with the
                            // same identity is already stored.
                            CachedEntity originalEntity = entityManager.get(TypesUtil.getDataClass(referencedEntity), referencedEntity.getId());
                            if (originalEntity == null) {
                                // Nothing is stored under that id, so this reference points at an
                                // entity that was never saved; it matters only when saved-state
                                // checking is requested.
                                if (checkIsSaved) {
                                    if (loaderIsCacheable) {
                                        MissingReference missingReference = new MissingReference(referencedEntity, entity, path);
                                        if (missingReferencedEntities == null) {
                                            throw new IncorrectReferenceException(Collections.singleton(missingReference));
                                        } else {
                                            missingReferencedEntities.add(missingReference);
                                        }
                                    }
                                }
                            } else {
                                // Something is stored under the same id, but it is a different
                                // instance, so the reference would duplicate an existing entity.
                                if (loaderIsCacheable) {
                                    throw IncorrectReferenceException.newSameId().format(
                                            "Invalid reference. Entity with same id as referenced entity already exists. %s is referenced by %s via '%s' path but %s exists.%n" +
                                                    "Referencing entity: %s%n" +
                                                    "Referenced entity:  %s%n" +
                                                    "Existing entity:    %s",
                                            Entity.defaultToString(referencedEntity), Entity.defaultToString(entity), path, Entity.defaultToString(originalEntity),
                                            entity, referencedEntity, originalEntity
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards EntityManager events to validation: creation and update run the check, and all
     * other events do nothing.
     */
    private class ObjectEventListenerAdapter implements ObjectEventListener<CachedEntity> {

        @Override
        public void onCreated(CachedEntity obj) {
            validateOnSaveOrUpdate(obj);
        }

        /**
         * Runs before the change is applied, so no check is made here; onUpdated checks the final
         * state.
         */
        @Override
        public void onUpdating(CachedEntity obj) {

        }

        @Override
        public void onUpdated(CachedEntity obj) {
            validateOnSaveOrUpdate(obj);
        }

        @Override
        public void onDeleted(CachedEntity obj) {

        }

        @Override
        public void onUnloading(CachedEntity obj) {

        }

        @Override
        public void onUnloaded(CachedEntity obj) {

        }
    }
}
