/*
 * Stores persisted entities as serialized EntityRecord rows through the Hibernate session, and
 * hands out lazily loaded cglib proxies when they are read. A map from id to concrete class is
 * shared across transactions and threads; it decides whether get() returns null or a proxy, and of
 * which class. initialize() fills that map and must run before any get or save, or
 * getEntitiesTypeCache throws. Saves keep the map current, and deletes leave it only when their
 * transaction commits. Each transaction keeps its own id-to-instance cache, conversion context and
 * set of deleted ids, and a proxy loads its record the first time one of its business methods is
 * called.
 */
package resto.db.loaders;

import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.Synchronization;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.CallbackFilter;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.cglib.proxy.NoOp;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DbEntityManager;
import resto.db.Entity;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.TransactionLocal;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class DbPersistedEntityLoader implements DbEntityLoader<PersistedEntity>
{
  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Created lazily by getTxLocalConversionContext; it holds every instance and proxy registered in
   * the transaction, and record.deserialize fills the registered ones.
   */
  private final TransactionLocal<UpdatableConversionContext> txLocalConversionContext;
  /**
   * Created lazily in putToCache with weak values, so an instance nothing else references can drop
   * out, and a later get then builds a fresh proxy.
   */
  private final TransactionLocal<Map<Guid, PersistedEntity>> txLocalEntitiesCache;
  /**
   * get() treats these ids as absent, the commit listener drops them from the type map, and a
   * later save of the same id in the transaction takes it back out.
   */
  private final TransactionLocal<Set<Guid>> txLocalRemovedEntityIds;

  /**
   * Entries for deleted ids are removed only on commit, so after a rollback the type of a deleted
   * entity stays known.
   */
  private final ConcurrentMap<Guid, Class<? extends PersistedEntity>> entitiesTypeCache = new MapMaker().makeMap();
  /**
   * Read and written only under the monitor of entitiesTypeCache; it stays false until the first
   * initialize() completes.
   */
  private boolean initialized;

  private final DbEntityManager entityManager;

  public DbPersistedEntityLoader(DbEntityManager entityManager)
  {
    this.entityManager = entityManager;
    this.txLocalConversionContext = entityManager.newTransactionLocal("DbPersistedEntityLoader.txLocalConversionContext");
    this.txLocalEntitiesCache = entityManager.newTransactionLocal("DbPersistedEntityLoader.txLocalEntitiesCache");
    this.txLocalRemovedEntityIds = entityManager.newTransactionLocal("DbPersistedEntityLoader.txLocalRemovedEntityIds");

    // The listener does nothing before completion, and after completion it acts only for a
    // committed transaction.
    entityManager.addTxProgressListener(new Synchronization()
    {
      @Override
      public void beforeCompletion()
      {
      }

      @Override
      public void afterCompletion(int status)
      {
        // 3 is javax.transaction.Status.STATUS_COMMITTED
        if (status == 3)
        {
          // Drop types of entities deleted in the committed transaction.
          for (Guid id : getRemovedEntityIds())
          {
            entitiesTypeCache.remove(id);
          }
        }
      }
    });
  }

  /**
   * Every read or write of the type map passes this guard, so a lookup before initialize() fails
   * with IllegalStateException instead of reporting the entity as missing.
   */
  private ConcurrentMap<Guid, Class<? extends PersistedEntity>> getEntitiesTypeCache()
  {
    synchronized (entitiesTypeCache)
    {
      if (!initialized)
      {
        throw Exceptions.illegalState("Entity manager is not initialized");
      }
      return entitiesTypeCache;
    }
  }

  /**
   * The contents are updated in place, not the reference, so the final field keeps pointing at
   * the same map, which is never emptied on the way. Ids known before the query and no longer
   * stored are dropped; entries added meanwhile stay. Filling and setting the flag happen under
   * one monitor.
   */
  private void setEntitiesTypeCache(Map<Guid, Class<? extends PersistedEntity>> entitiesTypeCache, Set<Guid> knownIds)
  {
    synchronized (this.entitiesTypeCache)
    {
      knownIds.removeAll(entitiesTypeCache.keySet());
      this.entitiesTypeCache.keySet().removeAll(knownIds);
      this.entitiesTypeCache.putAll(entitiesTypeCache);
      this.initialized = true;
    }
  }

  public boolean isInitialized()
  {
    synchronized (entitiesTypeCache)
    {
      return initialized;
    }
  }

  /**
   * One projection query reads only the id and type columns of every EntityRecord, and the
   * finished map is applied in a single step; calling this again rebuilds the map.
   */
  public void initialize()
  {
    if (LOG.isInfoEnabled())
      LOG.info(isInitialized() ? "Reinitializing type cache" : "Initializing type cache");
    Map<Guid, Class<? extends PersistedEntity>> typeMap = Maps.newHashMap();
    Set<Guid> knownIds = Sets.newHashSet(entitiesTypeCache.keySet());

    ProjectionBuilder builder = new ProjectionBuilder();
    builder.append(Entity.ID.typedValue());
    builder.append(EntityRecord.TYPE.typedValue());
    List<CriteriaResult> results = builder.buildAndList(HibernateSession.get().createCriteria(EntityRecord.class));
    ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
    for (CriteriaResult result : results)
    {
      Guid id = result.get(Entity.ID.typedValue());
      String type = result.get(EntityRecord.TYPE.typedValue());
      Class<?> aClass = resolver.forNameNonStrict(type);
      // A type name that fails to resolve, or that names a class outside PersistedEntity, is
      // skipped, so get() returns null for that id.
      if (aClass == null || !PersistedEntity.class.isAssignableFrom(aClass))
      {
        LOG.warn.format("Skipping illegal entity type: %s", type);
        continue;
      }

      Class<? extends PersistedEntity> cls = aClass.asSubclass(PersistedEntity.class);
      // A record naming an abstract class aborts the whole load before setEntitiesTypeCache, so
      // the previous map and the initialized flag stay unchanged.
      if (Modifier.isAbstract(cls.getModifiers()))
      {
        throw Exceptions.illegalState("Abstract entity type: %s, id: %s, xml: %s", cls, id);
      }

      typeMap.put(id, cls);
    }

    if (LOG.isInfoEnabled())
      LOG.info("Loaded types of " + typeMap.size() + " entities");
    setEntitiesTypeCache(typeMap, knownIds);
  }

  @NotNull
  private UpdatableConversionContext getTxLocalConversionContext()
  {
    // The context is created on first use in each transaction and reused for the rest of it.
    UpdatableConversionContext context = txLocalConversionContext.get();
    if (context == null)
    {
      context = UpdatableConversionContext.newInstance(entityManager);
      txLocalConversionContext.set(context);
    }
    return context;
  }

  @Nullable
  public PersistedEntity getTxLocal(Guid id)
  {
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    if (cache != null)
    {
      return cache.get(id);
    }
    return null;
  }

  @Override
  public void save(@NotNull PersistedEntity entity)
  {
    // Save instance to database in given transaction.
    assertNoDuplicates(entity);
    // The duplicate check rejects a different instance cached under the same id, while saving the
    // same instance twice passes it.
    saveUnchecked(entity);
  }

  /**
   * Instance and type are cached before the record is written, so get() in the same transaction
   * finds this object. mergeSaveOrUpdate calls this directly after evicting, which is why it has
   * no duplicate check.
   */
  private void saveUnchecked(PersistedEntity entity)
  {
    putToCache(entity);
    updateTypeCache(entity);

    getSession().save(EntityRecord.createRecord(entity));

    // A later record.deserialize(context) in this transaction works on the registered instance;
    // the contains check stops a repeated save from registering it twice.
    UpdatableConversionContext context = getTxLocalConversionContext();
    if (!context.containsCachedEntity(entity))
    {
      context.putCachedEntity(entity);
    }
    // Entities saved again in current transaction shouldn't be removed from type cache on commit.
    getRemovedEntityIds().remove(entity.getId());
  }

  /**
   * The record is loaded with its type checked, then its content is replaced by setEntity before
   * the Hibernate update. A missing row throws, unlike in deleteIfExists.
   */
  @Override
  public void update(@NotNull PersistedEntity entity)
  {
    assertNoDuplicates(entity);

    EntityRecord record = loadEntityRecord(entity);
    if (record == null)
    {
      throw RestoException.format("Cannot find record for entity %s", Entity.defaultToString(entity));
    }
    record.setEntity(entity);
    HibernateSession.get().update(record);
  }

  /**
   * This returns null only when no row exists. A row whose stored type name differs from the name
   * derived from the entity's data class throws IllegalStateException.
   */
  @Nullable
  private static EntityRecord loadEntityRecord(PersistedEntity entity)
  {
    Guid id = entity.getId();
    EntityRecord record = HibernateUtil.getById(EntityRecord.class, id);
    if (record == null)
    {
      return null;
    }
    // Check that type of entity hasn't been changed
    String typeName = EntityRecord.getTypeName(TypesUtil.getDataClass(entity));
    if (!typeName.equals(record.getType()))
    {
      throw Exceptions.illegalState("Invalid entity record type: %s, expected: %s for entity id: %s",
                                    record.getType(), typeName, id);
    }
    return record;
  }

  /**
   * The id is first resolved to the instance this transaction already knows, so that same object
   * leaves the caches. The id is then marked removed, so get() returns null until commit, when the
   * listener drops its type.
   */
  @Override
  public void delete(@NotNull PersistedEntity entity)
  {
    assertNoDuplicates(entity);
    // get returns null for an unknown id or one already removed in this transaction; the passed
    // instance is then used, and the strict delete throws if no row exists.
    PersistedEntity attachedToSessionPersistedEntity = get(TypesUtil.getDataClass(entity), entity.getId());
    if (attachedToSessionPersistedEntity != null)
      entity = attachedToSessionPersistedEntity;

    delete(entity, true);
    Guid guid = entity.getId();
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    if (cache != null)
    {
      cache.remove(guid);
    }

    getTxLocalConversionContext().removeCachedEntity(entity);

    getRemovedEntityIds().add(guid);
  }

  /**
   * In strict mode a missing row throws RestoException; otherwise this returns without doing
   * anything, as deleteIfExists needs.
   */
  private static void delete(PersistedEntity entity, boolean strict)
  {
    EntityRecord entityRecord = loadEntityRecord(entity);
    if (entityRecord == null)
    {
      if (strict)
      {
        // Strict mode
        throw RestoException.format("Cannot find record for entity %s", entity);
      }
      return;
    }

    HibernateSession.get().delete(entityRecord);
  }

  /**
   * The caller's instance is never stored, and the managed one is returned. A new entity is saved
   * as a deep clone, so later changes to the argument are not persisted. An existing one is loaded
   * first so that copied values are not replaced by stored ones on a later materialization.
   */
  @Override
  public PersistedEntity updateOrMerge(@NotNull PersistedEntity entity)
  {
    // Load entity from database if exists.
    PersistedEntity existingEntity = get(TypesUtil.getDataClass(entity), entity.getId());
    if (existingEntity == null)
    {
      // Save a copy of passed entity made with EntityUtil.deepClone()
      existingEntity = EntityUtil.deepClone(entity);
      save(existingEntity);
    }
    else
    {
      // Update database entity from passed instance by copying it over from passed instance.
      EntityUtil.ensureInitialized(existingEntity);
      EntityUtil.deepClone(entity, existingEntity);
      update(existingEntity);
    }
    return existingEntity;
  }

  /**
   * Only the row is removed, if present; the transaction cache, conversion context and removed-id
   * set are left as they are.
   */
  @Override
  public void deleteIfExists(@NotNull PersistedEntity entity)
  {
    delete(entity, false);
  }

  /**
   * Type names of the registry's subclasses of cls select the records. Each record yields the
   * transaction's cached instance or a new proxy of the record's own class, without consulting the
   * type map or the removed-id set.
   */
  @Override
  public Collection<PersistedEntity> getAll(@NotNull Class<PersistedEntity> cls)
  {
    // Get all instances of requested class from database.
    Set<Class<? extends PersistedEntity>> classes = RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(
      cls);
    if (classes.isEmpty())
    {
      // Sanity check
      throw Exceptions.illegalArgument("Class %s is not persisted and has no persisted subclasses!", cls);
    }
    Set<String> typeNames = Sets.<String>newHashSet();
    for (Class<? extends PersistedEntity> aClass : classes)
    {
      typeNames.add(EntityRecord.getTypeName(aClass));
    }
    // The lambda builds one cacheable IN query for each part of the type-name set that
    // PropertyUtil.split1 passes to it.
    Collection<EntityRecord> records = PropertyUtil.split1(
      typeNames,
      typeNamesPart -> TypedCriteria.forClass(EntityRecord.class)
        .add(EntityRecord.TYPE.isIn(typeNamesPart))
        .setCacheable(true)
        .list());

    List<PersistedEntity> result = new ArrayList<PersistedEntity>();
    for (EntityRecord record : records)
    {
      PersistedEntity persistedEntity = getTxLocal(record.getId());
      if (persistedEntity == null)
      {
        // The class comes from the record here rather than from the type map.
        persistedEntity = createProxy(record.getEntityClass(), record.getId());
      }
      result.add(cls.cast(persistedEntity));
    }
    return result;
  }

  /**
   * Lookups run in order: transaction cache, type map, removed ids. For example, an id deleted
   * earlier in this transaction is gone from the cache and listed as removed, so null is returned
   * even though the type map still has it.
   */
  @Override
  public PersistedEntity get(@NotNull Class<PersistedEntity> cls, @NotNull Guid id)
  {
    // First check local cache
    PersistedEntity entity = getTxLocal(id);
    if (entity != null)
    {
      return ReflectionUtil.checkedCast(cls, entity);
    }

    // If object isn't cached locally, return proxy object that will be materialized from db later.
    // Or return null if entity doesn't exist.
    Class<? extends PersistedEntity> realClass = getEntitiesTypeCache().get(id);
    if (realClass == null)
    {
      return null;
    }
    if (getRemovedEntityIds().contains(id))
    {
      // Note, entities removed in transaction stay in entity type cache until the transaction commits.
      return null;
    }

    // Asking for a superclass of the stored type succeeds, while an unrelated class throws
    // IllegalArgumentException instead of returning null.
    if (!cls.isAssignableFrom(realClass))
    {
      throw Exceptions.illegalArgument("Entity type is not compatible with requested. Entity type: %s requested: %s",
                                       realClass, cls);
    }

    // No database access happens here; the record is read only when a proxied method is first
    // called.
    PersistedEntity proxy = createProxy(realClass, id);
    return cls.cast(proxy);
  }

  /**
   * The set is created lazily per transaction; the commit listener reads it through this method
   * too.
   */
  private Set<Guid> getRemovedEntityIds()
  {
    Set<Guid> locallyRemovedSet = txLocalRemovedEntityIds.get();
    if (locallyRemovedSet == null)
    {
      locallyRemovedSet = Sets.newHashSet();
      txLocalRemovedEntityIds.set(locallyRemovedSet);
    }
    return locallyRemovedSet;
  }

  /**
   * When the registry knows no root class, the class itself is used.
   */
  private static Class<? extends PersistedEntity> getRootClass(Class<? extends PersistedEntity> cls)
  {
    Class<? extends CachedEntity> rootClass =
      RestoServiceLocator.get(ClassesRegistry.class).getRootClass(cls);
    if (rootClass == null)
    {
      rootClass = cls;
    }
    return rootClass.asSubclass(PersistedEntity.class);
  }

  private static Class<? extends PersistedEntity> getRootClass(PersistedEntity entity)
  {
    return getRootClass(entity.getClass());
  }

  private static Session getSession()
  {
    return HibernateSession.get();
  }

  /**
   * Any instance already stored under the id is overwritten without a check.
   */
  private void putToCache(PersistedEntity entityFromDb)
  {
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    if (cache == null)
    {
      cache = new MapMaker().weakValues().makeMap();
      txLocalEntitiesCache.set(cache);
    }
    cache.put(entityFromDb.getId(), entityFromDb);
  }

  /**
   * The class recorded is the entity's data class. When an id changes class, a warning is logged
   * and the new class replaces the old one.
   */
  private void updateTypeCache(PersistedEntity entityFromDb)
  {
    Class<? extends PersistedEntity> entityClass =
        TypesUtil.getDataClass(entityFromDb).asSubclass(PersistedEntity.class);
    Class<? extends PersistedEntity> oldClass = getEntitiesTypeCache().put(entityFromDb.getId(), entityClass);
    if (oldClass != null && oldClass != entityClass)
    {
      LOG.warn("Found entity with same id but different type: " + entityFromDb + ", old entity type: " + oldClass);
    }
  }

  /**
   * Instances are compared by identity, so an absent id or the very same object passes.
   */
  private void assertNoDuplicates(PersistedEntity entity)
  {
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    if (cache != null && cache.containsKey(entity.getId()))
    {
      PersistedEntity existingEntity = cache.get(entity.getId());
      if (existingEntity != entity)
      {
        throw Exceptions.illegalState("Two objects associated with same id %s: %s and %s",
                                      entity.getId(), Entity.defaultToString(entity), Entity.defaultToString(existingEntity));
      }
    }
  }

  /**
   * This checks identity against the cached instance and returns false for a null id or when no
   * cache exists.
   */
  public boolean contains(PersistedEntity persistedEntity)
  {
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    return cache != null && persistedEntity.getId() != null &&
           cache.get(persistedEntity.getId()) == persistedEntity;
  }

  /**
   * The positions in both callback arrays must match the indexes returned by
   * ProxyCallbackFilter.accept: 0 for Object and Entity methods, 1 for other methods, 2 for
   * toString, 3 for ensureInitialized.
   */
  private final ProxyCallbackFilter proxyCallbackFilter = new ProxyCallbackFilter();
  /**
   * These callbacks are active until the proxy loads: toString gives id-based text without a
   * query, ensureInitialized loads and returns null, and any other method loads first and then
   * runs the real code.
   */
  private final Callback[] lazyLoadCallbacks = {
    NoOp.INSTANCE, new LazyLoader(), new ToStringMethodInterceptor(), new EnsureInitializedInterceptor()
  };
  /**
   * These are swapped in after loading, so every slot runs the real method, except
   * ensureInitialized, which does nothing.
   */
  private final Callback[] noopCallbacks = {
    NoOp.INSTANCE,
    FallThroughInterceptor.INSTANCE, // for regular methods
    FallThroughInterceptor.INSTANCE, // for toString and toStringOverride
    NoOpInterceptor.INSTANCE // for ensureInitialized
  };
  private final Class<?>[] proxyInterfaces = new Class[]{LazyInitializingProxy.class};

  /**
   * The proxy is registered in the context as both cached and uninitialized. This is what lets
   * loadProxyInstance pass its scope check and lets deserialize fill it.
   */
  private PersistedEntity createProxy(Class<? extends PersistedEntity> realClass, Guid id)
  {
    PersistedEntity proxy = (PersistedEntity) Enhancer.create(
      realClass,
      proxyInterfaces,
      proxyCallbackFilter,
      lazyLoadCallbacks);
    proxy.setId(id);
    UpdatableConversionContext context = getTxLocalConversionContext();
    context.putCachedEntity(proxy);
    context.addUninitializedEntity(proxy);
    putToCache(proxy);
    return proxy;
  }

  /**
   * This runs only until the first successful load, because loadProxyInstance then replaces the
   * proxy's callbacks with noopCallbacks.
   */
  private class LazyLoader implements MethodInterceptor
  {
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable
    {
      loadProxyInstance((PersistedEntity) obj);
      return proxy.invokeSuper(obj, args);
    }
  }

  /**
   * The real ensureInitialized is never invoked; loading the record is its whole effect on a
   * proxy.
   */
  private class EnsureInitializedInterceptor implements MethodInterceptor
  {
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable
    {
      loadProxyInstance((PersistedEntity) obj);
      return null;
    }
  }

  /**
   * It is stateless, so one shared instance serves every proxy.
   */
  private static class FallThroughInterceptor implements MethodInterceptor
  {
    public static final FallThroughInterceptor INSTANCE = new FallThroughInterceptor();

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable
    {
      return proxy.invokeSuper(obj, args);
    }
  }

  private static class NoOpInterceptor implements MethodInterceptor
  {
    public static final NoOpInterceptor INSTANCE = new NoOpInterceptor();

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable
    {
      return null;
    }
  }

  /**
   * The text comes from defaultToString plus "-uninited", so printing a proxy never reads the
   * database.
   */
  private static class ToStringMethodInterceptor implements MethodInterceptor
  {
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable
    {
      return Entity.defaultToString((Entity) obj) + "-uninited";
    }
  }

  /**
   * All filter instances compare equal and share one hash, so cglib, whose class cache keys
   * include the filter, can reuse one generated class per entity class.
   */
  private class ProxyCallbackFilter implements CallbackFilter
  {
    public int accept(Method method)
    {
      // Methods declared by Object or Entity go to NoOp and never trigger a load.
      if (method.getDeclaringClass() == Object.class || method.getDeclaringClass() == Entity.class)
        return 0;
      else if (method.getParameterTypes().length == 0 &&
               ("toStringOverride".equals(method.getName()) || "toString".equals(method.getName())))
        return 2;
      else if (method.getParameterTypes().length == 0 &&
               "ensureInitialized".equals(method.getName()))
        return 3;
      else
        return 1;
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj.getClass() == ProxyCallbackFilter.class;
    }

    @Override
    public int hashCode()
    {
      return 0;
    }
  }

  /**
   * If queryById finds no row, any Hibernate-loaded record and any cached instance for the id are
   * evicted, and the argument itself is saved. Otherwise updateOrMerge returns the managed
   * instance, so the result may differ from the argument.
   */
  @Override
  public PersistedEntity mergeSaveOrUpdate(@NotNull PersistedEntity entity)
  {
    if (HibernateUtil.queryById(EntityRecord.class, entity.getId()) == null)
    {
      EntityRecord record = HibernateUtil.getById(EntityRecord.class, entity.getId());
      if (record != null)
        HibernateSession.get().evict(record);
      PersistedEntity savedEntity = getTxLocal(entity.getId());
      if (savedEntity != null)
        evict(savedEntity);

      saveUnchecked(entity);
    }
    else
      entity = updateOrMerge(entity);
    return entity;
  }

  /**
   * Nothing happens unless the cached instance for the id is this very object.
   */
  private void evict(CachedEntity entity)
  {
    Map<Guid, PersistedEntity> cache = txLocalEntitiesCache.get();
    Guid id = entity.getId();
    if (cache != null && cache.get(id) == entity)
    {
      cache.remove(id);
      UpdatableConversionContext context = getTxLocalConversionContext();
      context.removeCachedEntity(entity);
    }
  }

  /**
   * Materialize proxy entity on-demand using data from database.
   *
   * @param entity proxy entity to materialize.
   */
  private void loadProxyInstance(PersistedEntity entity)
  {
    if (LOG.isTraceEnabled())
      LOG.trace("Initializing proxy " + Entity.defaultToString(entity));
    // A proxy created in an earlier transaction is not in this transaction's context, so using it
    // fails here rather than loading into the wrong context.
    UpdatableConversionContext context = getTxLocalConversionContext();
    if (!context.containsCachedEntity(entity))
    {
      throw Exceptions.illegalState("Proxy cannot be initialized outside scope of it's parent transaction: %s",
                                    Entity.defaultToString(entity));
    }
    Guid id = entity.getId();
    // A row deleted since the proxy was created also ends here with IllegalStateException.
    EntityRecord record = HibernateUtil.getById(EntityRecord.class, id);
    if (record == null)
    {
      throw Exceptions.illegalState("Cannot materialize proxy: entity record with given id not found: %s",
                                    Entity.defaultToString(entity));
    }

    // Deserialize entity.
    // The proxy is cached within current transaction before it's content is required,
    // so record.deserialize() updates content for entities registered in current conversion context.
    record.deserialize(context);
    // If deserialize did not mark this proxy as initialized, its callbacks stay unchanged and an
    // exception is thrown.
    if (!context.isInitialized(entity))
    {
      throw Exceptions.illegalState("Proxy was not initialized: %s", Entity.defaultToString(entity));
    }

    // Proxy entity is initialized, therefore we can disable proxy callbacks.
    ((Factory) entity).setCallbacks(noopCallbacks);
  }
}
