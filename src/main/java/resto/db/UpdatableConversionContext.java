/*
 * Tracks entities met while converting incoming data, keyed by Guid, so that each id resolves to
 * one instance. Lookups try the local cache, then the entity manager and an optional fallback
 * loader, and only then create a new instance. Newly created entities stay in the uninitialized
 * map until onInitialized is called for them, and assertContextIsValid fails while any remain, so
 * it belongs after conversion has finished. Field value replacements are collected by field name,
 * data class and (new, old) key pair.
 */
package resto.db;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.ComparablePair;
import resto.utils.Exceptions;

/**
 * Конвертер действующий на основе контекста загружаемых данных.
 */
public class UpdatableConversionContext implements ConversionContext<CachedEntity, Guid> {

    /**
     * Holds every instance created here or added through putCachedEntity, by id. Entities obtained
     * from the entity manager are never added, so each later lookup of such an id queries the
     * manager again.
     */
    protected final Map<Guid, CachedEntity> createdEntities = new HashMap<>();

    /**
     * Сущности, которые ещё не были инициализированы
     */
    private final Map<Guid, CachedEntity> uninitializedEntities = new HashMap<>();

    /**
     * Сущности у которых не установлен владелец. Это список потенциально сиротских сущностей.
     */
    private final Set<CachedEntity> unreferencedEntities = new HashSet<>();

    /** Замены по fieldName: dataClass, (new-value, old-value), [data] */
    private final Map<String, ReplacementsMap> fieldValueReplacements = new LinkedHashMap<>();

    /**
     * May be null, as newInstance allows; in that case only this context's own instances are ever
     * found.
     */
    private final EntityManager entityManager;
    /**
     * Yet another entity loader, used when the entity manager does not return the entity.
     */
    @Nullable
    private BiFunction<Class<? extends CachedEntity>, Guid, ? extends CachedEntity> forcedEntityLoader = null;

    protected UpdatableConversionContext(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Creates a conversion context.
     *
     * @param entityManager object used to load entities, may be null.
     * @return new Instance with given EntityManager.
     * @see EntityManager
     */
    public static UpdatableConversionContext newInstance(EntityManager entityManager) {
        return new UpdatableConversionContext(entityManager);
    }

    @Override
    public <T extends CachedEntity> T createCachedEntity(Class<T> entityClass, Guid id) {
        // An instance already registered under this id is returned without checking its class
        // against entityClass.
        CachedEntity existing = createdEntities.get(id);
        if(existing != null){
            //noinspection unchecked
            return (T) existing;
        }
        try {
            // A fresh instance goes into all three collections: cached by id, uninitialized until
            // onInitialized, and potentially unreferenced.
            final CachedEntity newInstance = Entity.create(entityClass, id);
            unreferencedEntities.add(newInstance);
            createdEntities.put(id, newInstance);
            uninitializedEntities.put(id, newInstance);

            //noinspection unchecked
            return (T) newInstance;
        }
        catch (Exception e) {
            // Any failure while constructing the entity is rethrown through
            // RestoException.rethrow.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Возвращает созданный ранее или загруженный экземпляр сущности или создает новый указанного типа.
     *
     * @param entityClass - класс запрашиваемой сущности
     * @param id          - Идентификатор сущности
     * @param <T>         - Тип запрашиваемой сущности
     * @return Сущность запрашиваемого типа с указанным id
     */
    @Override
    @Nullable
    public <T extends CachedEntity> T getOrCreateCachedEntity(Class<T> entityClass, Guid id) {
        // Local instances take priority over the entity manager, so an entity created during this
        // conversion shadows any stored one with the same id.
        CachedEntity entity = createdEntities.get(id);
        if (entity == null) {
            entity = getFromEntityManager(entityClass, id);
        }
        if (entity == null) {
            entity = createCachedEntity(entityClass, id);
            // Only reached when no instance with this id existed, so a new one was just created;
            // requesting it through this method counts as a reference, so it leaves the
            // unreferenced set but stays uninitialized.
            unreferencedEntities.remove(entity);
        }
        else if (!entityClass.isAssignableFrom(entity.getClass())) {
            // Applies only to cached or loaded entities, since a newly created one always has
            // entityClass. For example, an id cached as one entity type and requested as an
            // unrelated type fails here.
            throw RestoException.format("Unexpected class for entity %s. Expected: %s actual: %s", id,
                    entityClass.getName(), entity.getClass());
        }
        return (T) entity;
    }

    @Nullable
    protected <T extends CachedEntity> T getFromEntityManager(Class<T> entityClass, Guid id) {
        // With no entity manager the fallback loader is skipped as well, so null is returned.
        if(entityManager == null){
            return null;
        }
        T entity = entityManager.get(entityClass, id);
        if(entity == null && forcedEntityLoader != null){
            // The fallback result is passed through Class.cast, so an object of another type
            // throws ClassCastException instead of being returned.
            entity = entityClass.cast(forcedEntityLoader.apply(entityClass, id));
        }
        return entity;
    }

    public void setForcedEntityLoader(@Nullable BiFunction<Class<? extends CachedEntity>, Guid, ? extends CachedEntity> forcedEntityLoader) {
        this.forcedEntityLoader = forcedEntityLoader;
    }

    @Override
    public boolean containsCachedEntity(Class<? extends CachedEntity> cls, Guid id) {
        // Besides the local cache, this may call the entity manager and the fallback loader.
        return createdEntities.containsKey(id) || getFromEntityManager(cls, id) != null;
    }

    public boolean containsCachedEntity(CachedEntity newEntity) {
        // Compares by identity: true only if this exact object is the one registered under its id,
        // not merely another object with the same id.
        return createdEntities.get(newEntity.getId()) == newEntity;
    }

    @Override
    public void putCachedEntity(CachedEntity entity) {
        // Duplicate ids are rejected; unlike createCachedEntity, this does not mark the entity as
        // uninitialized or unreferenced.
        if(createdEntities.containsKey(entity.getId())){
            throw RestoException.format("Entity with given id already exists: %s", entity.getId());
        }
        createdEntities.put(entity.getId(), entity);
    }

    public void removeCachedEntity(CachedEntity entity) {
        if(!createdEntities.containsKey(entity.getId())){
            throw RestoException.format("Entity with given id does not exists: %s", entity.getId());
        }
        // Removal requires the very same instance; the uninitialized map and the unreferenced set
        // are left unchanged.
        if(createdEntities.get(entity.getId()) != entity){
            throw RestoException.format("Another entity with same id exists: %s", createdEntities.get(entity.getId()));
        }
        createdEntities.remove(entity.getId());
    }

    /** Добавляет замену значения поля. */
    public void addFieldValueReplacement(String fieldName,
        @Nullable Comparable newKey, @Nullable Comparable oldKey, PersistedEntity entity)
    {
        // Builds four levels on demand: field name (insertion order), data class, (newKey, oldKey)
        // pair, then a set ordered by ENTITY_CLASS_ID_COMPARATOR. Two calls with the same field,
        // data class and keys put both entities into one set, and an entity that compares equal to
        // one already present is not added again.
        fieldValueReplacements
            .computeIfAbsent(fieldName, f -> new ReplacementsMap())
            .computeIfAbsent(TypesUtil.getDataClass(entity), t -> new TreeMap<>())
            .computeIfAbsent(new ComparablePair<>(newKey, oldKey), t -> new TreeSet<>(Entity.ENTITY_CLASS_ID_COMPARATOR))
            .add(entity);
    }

    @Override
    public void assertContextIsValid() {
        // Fails with an illegal-argument exception that lists the class and id of every entity
        // still awaiting initialization.
        if (!uninitializedEntities.isEmpty()) {
            throw Exceptions.illegalArgument(
                    "Undefined entities in request params: %s",
                    buildUninitializedEntitiesDescription());
        }
    }

    private String buildUninitializedEntitiesDescription() {
        return uninitializedEntities.values().stream()
                .map(v -> String.format("%s[%s]", v.getClass(), v.getId()))
                .collect(Collectors.joining(" "));
    }

    /**
     * Событие которое происходит после инициализации сущности.
     *
     * @param data - initialized entity.
     */
    @Override
    public void onInitialized(CachedEntity data) {
        // Removal is by id, so an unregistered entity or one initialized twice is silently
        // ignored.
        uninitializedEntities.remove(data.getId());
    }

    /**
     * Добавляет сущность в список не инициализированных вручную. Такие сущности будут проверены в assertContextIsValid().
     *
     * @param data - сущность
     */
    public void addUninitializedEntity(CachedEntity data) {
        // Replaces any entry already held under the same id.
        uninitializedEntities.put(data.getId(), data);
    }

    @Override
    public boolean isInitialized(CachedEntity data) {
        return !uninitializedEntities.containsKey(data.getId());
    }

    @Override
    public Collection<CachedEntity> getUninitializedEntities() {
        // Read-only view backed by the live map, so it reflects later initialization.
        return Collections.unmodifiableCollection(uninitializedEntities.values());
    }

    public Collection<CachedEntity> getCreatedEntities() {
        return Collections.unmodifiableCollection(createdEntities.values());
    }

    /**
     * Each entry is prefixed by a space, so a non-empty result starts with a space and no entities
     * gives an empty string.
     */
    public String formatUninitializedEntities() {
        final StringBuilder str = new StringBuilder();
        for (CachedEntity data : getUninitializedEntities()) {
            str.append(" ")
                    .append(data.getClass())
                    .append("[")
                    .append(data.getId())
                    .append("]");
        }
        return str.toString();
    }

    public Set<CachedEntity> getUnreferencedEntities() {
        return Collections.unmodifiableSet(unreferencedEntities);
    }

    @NotNull
    public Map<String, ReplacementsMap> getFieldValueReplacements() {
        // Returns the live, modifiable map, not a copy.
        return fieldValueReplacements;
    }

    public static class ReplacementsMap extends TreeMap<Class<?>, Map<ComparablePair<?, ?>, Collection<PersistedEntity>>> {
        public ReplacementsMap() {
            // Keys are ordered and matched by simple class name, so two classes with the same
            // simple name in different packages share one entry.
            super(Comparator.comparing(Class::getSimpleName));
        }
    }

}
