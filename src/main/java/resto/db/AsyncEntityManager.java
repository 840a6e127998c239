/*
 * Keeps an in-memory cache of database entities, keyed by Guid and grouped by their loader's data
 * class, and routes every create, update, delete and unload through a stack of nested
 * transactions. loadData fills the cache at startup while holding the write lock. It runs
 * persisted loaders first, then cached loaders for the server period, then the revision checks and
 * the reference repair, and finally calls finishLoadData; generateUpdateTask refuses to run before
 * that. Each mutation is recorded first by the current transaction and then by the EntityStorage
 * listener, which maintains the maps and loader indexes and forwards events to the multicasters.
 * runTransacted pushes an inner transaction for each unit of work and always closes it afterwards.
 * Transaction locals are bound to whichever transaction was current when they were first set.
 */
package resto.db;

import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.hibernate.Interceptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.IncorrectReferenceException;
import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoContexts;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.ServiceContext;
import resto.core.ThreadInterrupter;
import resto.customization.EditionInfoProvider;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.type.ReferenceEntityType;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.db.metadata.ForeignKeysHelper;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.replication.Replicatable;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;
import resto.validate.ChildValidationInfo;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationProvider;

@ServiceContext({
    RestoContexts.AEM,
    RestoContexts.NOT_AEM
})
@SuppressWarnings("unchecked")
public class AsyncEntityManager extends AbstractMemoryEntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Cutoff strategy passed to fixUndefinedEntities when doLoadData repairs references in
    // non-strict mode.
    private static final EntitiesCutoffStrategy ENTITY_CLONE_STRATEGY = EntitiesCutoffStrategies.getByValueCachedEntityStrategy();

    // Caps how many entities are listed inside one warning; the total count is still printed
    // separately.
    private static final int MESSAGE_ENTITIES_LIMIT = 10;

    // Tables whose rows are only counted at load: a non-zero count logs a warning, and nothing is
    // loaded from them.
    private static final Set<String> DELETED_TABLES = Sets.newHashSet(
            // deleted
            "SalesReturnDocument"
    );

    // Set only by finishLoadData (or directly through setEntitiesLoaded). doLoadData and
    // finishLoadData throw if it is already true, and generateUpdateTask throws if it is false.
    private boolean entitiesLoaded;

    // Listener that applies each change to the maps and loader indexes after the current
    // transaction has recorded it; rollback also passes it to Transaction.close.
    private final EntityStorage entityStorage = new EntityStorage();

    // Entities are grouped under their loader's data class, not their concrete class; getAllCached
    // filters subclasses out of these buckets. LinkedHashMultimap keeps insertion order and
    // ignores a repeated (class, entity) pair.
    private final Multimap<Class<? extends CachedEntity>, CachedEntity> entitiesByClass = LinkedHashMultimap.create();

    // Incremented by validateAndAdjustRevisionCached for every entity whose revision is below
    // zero, and reported there in one error.
    private int entitiesWithNegativeRevisionCount = 0;

    // Bottom of the transaction stack. It holds the next revision number and the pending changes
    // that generateUpdateTask flushes, and rollbackCurrentTransaction never closes it.
    private final RootTransaction rootTransaction;

    // Top of the transaction stack. runTransacted swaps in an inner transaction and restores the
    // previous one in its finally block; all mutations, and non-cached lookups in get, use
    // whatever transaction is current at the time of the call.
    private Transaction<CachedEntity> currentTransaction;

    // True only while rollbackCurrentTransaction is closing a transaction. During that time
    // EntityStorage keeps lastModifyNode untouched and sends events to rollbackEventMulticaster.
    private boolean duringRollback;

    // During doLoadData, holds entities registered by the load interceptor or allocated by cached
    // loaders that are not yet in entities, so get(Guid) can resolve references to them mid-load.
    private Map<Guid, CachedEntity> temporaryLoadMap = Maps.newHashMap();

    /**
     * Начальная дата рабочего периода для пользователей.
     * Может отличаться от серверной даты начала периода.
     */
    @NotNull
    private volatile Date clientPeriodStartDate;

    // Supplies the switches read throughout: strict reference validation, DB writes, readonly
    // execution, unload restrictions, replication and the period shift.
    private RestoCoreProperties restoProperties;

    // Delegate that computes period start dates, checks the last DB shrink date and runs commands
    // with a session and context.
    private final AsyncEntityManagerUtil asyncEntityManagerUtil;

    private ValidationProvider validator;

    // Each transaction mapped to the transaction locals first set while it was current;
    // rollbackCurrentTransaction removes those registered under the transaction being closed.
    private final Multimap<Transaction<?>, TransactionLocal<?>> txLocals = LinkedHashMultimap.create();

    // assertInterrupted is called before every mutation. runTransacted marks the thread
    // non-interruptable before commit and before rollback.
    @NotNull
    private final ThreadInterrupter threadInterrupter;

    public AsyncEntityManager(
            RestoCoreProperties restoProperties,
            RevisionManager revisionManager,
            AsyncEntityManagerUtil asyncEntityManagerUtil,
            ValidationProvider validator,
            @NotNull ThreadInterrupter threadInterrupter
    ) {
        super(revisionManager);
        // The root transaction starts as current; no inner transaction exists until runTransacted
        // creates one.
        rootTransaction = new RootTransaction(restoProperties, this);
        currentTransaction = rootTransaction;
        // A copy of the minimum date, kept until initPeriodStartDate replaces it during loading.
        periodStartDate = DateUtils.copyDate(DateUtils.MIN_DATE);
        this.restoProperties = restoProperties;
        this.asyncEntityManagerUtil = asyncEntityManagerUtil;
        this.validator = validator;
        this.threadInterrupter = threadInterrupter;
    }

    // Startup entry point. It must run inside the executor context, holds the write lock for the
    // whole load so readers wait, and returns the final global revision.
    public int loadData() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        acquireWriteLock();
        try {
            return doLoadData();
        } finally {
            releaseWriteLock();
        }
    }

    private int doLoadData() {
        // Loading is one-shot; a second call fails before any state is touched.
        if (entitiesLoaded) {
            throw RestoException.format("Entities are already loaded");
        }
        // In strict mode, resolving a missing reference throws during loading; otherwise the later
        // steps report or repair such references.
        ReferenceEntityType.setThrowOnNotFound(restoProperties.isDbStrictValidationOfReferences());
        final Collection<CachedEntity> forcedEntities = new ArrayList<>();
        // The interceptor resolves references through get, registers the entities it handles into
        // temporaryLoadMap, and collects into forcedEntities those that are added only after every
        // loader has run.
        Interceptor loadAllInterceptor = new LoadAllHibernateInterceptor(this::get, entity -> temporaryLoadMap.put(entity.getId(), entity), forcedEntities);
        // This first session stays open until the finally block below; the cached revision check
        // and the XML writes later run in a second session.
        HibernateSession.openUnchecked(loadAllInterceptor, true);

        // Shared by every loader. It later supplies the created entities, the uninitialized
        // entities and the field value replacements.
        final UpdatableConversionContext conversionContext = UpdatableConversionContext.newInstance(this);

        int revision;
        try {
            temporaryLoadMap.clear();
            // Получаем версию базы данных.
            revision = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();
            // New changes get the revision above the stored global one: a stored value of 41 makes
            // the next revision 42. This is repeated whenever a later check raises the revision.
            rootTransaction.initRevision(revision + 1);
            LOG.info("Database revision: " + revision);

            // Entities already in memory are raised to at least the database revision, so none
            // looks older than the stored global revision.
            for (CachedEntity entity : entities.values()) {
                if (entity.getRevision() < revision) {
                    entity.setRevision(revision);
                }
            }

            // Persisted loaders run with a null interval, meaning no date limit. assertWorking
            // between loaders aborts the load if the runtime is stopping.
            for (PersistedEntityLoader<?> loader : AllEntityLoaders.getPersistedEntityLoaders()) {
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();
                addAllOnLoad(loader, null, conversionContext);
            }

            // The server period start must be known before the cached loaders run, because it
            // becomes their interval start.
            initPeriodStartDate();
            asyncEntityManagerUtil.checkLastDbShrinkDate(HibernateSession.getJDBCConnection(), periodStartDate);

            for (String table : DELETED_TABLES) {
                if (DBUtil.tableExists(HibernateSession.getJDBCConnection(), table)) {
                    // The count query's result defaults to 0 when there is no row, so number is
                    // never null.
                    final Number number = new QueryBuilder("SELECT COUNT (*) FROM " + table).uniqueResult(HibernateSession.getJDBCConnection(), 0L);
                    if (number.longValue() > 0L) {
                        LOG.warn.stacktrace(RestoException.format("Cannot load %d instances of %s: no longer supported", number.intValue(), table));
                    }
                }
            }

            // Open-ended interval: everything from the server period start onward, with no end
            // date.
            final DateInterval dateInterval = new DateInterval(periodStartDate, null);
            final Iterable<CachedEntityLoader<?>> cacheableNonPersistedEntityLoaders = AllEntityLoaders.getOnlyCachedEntityLoaders();
            LOG.info("Allocating cached entities in server period...");
            // First pass: every loader allocates its entities into temporaryLoadMap, so the second
            // pass can resolve references through get(Guid) whatever the loader order.
            for (CachedEntityLoader<?> loader : cacheableNonPersistedEntityLoaders) {
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();
                temporaryLoadMap.putAll(loader.allocateAll(dateInterval));
            }
            LOG.info("Allocation completed, loading cached entities in server period...");
            for (CachedEntityLoader<?> loader : cacheableNonPersistedEntityLoaders) {
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();
                addAllOnLoad(loader, dateInterval, conversionContext);
            }

            // validate non-cached entities revision
            revision = validateAndAdjustRevisionNonCached(revision);

            LOG.info("Executing forced loading if necessary...");
            // Forced entities go through addOnLoad after all regular loaders, so they either fill
            // an instance already in memory or are added as new.
            for (CachedEntity forcedEntity : forcedEntities) {
                final CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(forcedEntity.getClass());
                addOnLoad(loader, forcedEntity);
            }
            if (!forcedEntities.isEmpty()) {
                LOG.warn.format("Forced loading of %d entities", forcedEntities.size());
            }

        } finally {
            // Replacing the map, not just clearing it, makes get(Guid) stop seeing load-time
            // entities even when loading failed.
            temporaryLoadMap.clear();
            temporaryLoadMap = Maps.newHashMap();
            HibernateSession.close();
        }

        // Uninitialized entities are logged in both modes; only strict mode turns them into a
        // failure.
        for (CachedEntity uninitializedEntity : conversionContext.getUninitializedEntities()) {
            LOG.warn.format("Found uninitialized entity: %s[%s]", uninitializedEntity.getClass().getSimpleName(), uninitializedEntity.getId());
        }

        // Strict mode: any uninitialized entity fails the load. The reference check runs only to
        // add details as a suppressed exception, except that an IncorrectReferenceException it
        // throws replaces the summary exception.
        if (restoProperties.isDbStrictValidationOfReferences()) {
            int uninitializedEntitiesCount = conversionContext.getUninitializedEntities().size();
            if (uninitializedEntitiesCount > 0) {
                final RestoException restoException = RestoException.format("Found uninitialized entities: %d", uninitializedEntitiesCount);
                try {
                    RestoServiceLocator.get(EntitiesReferenceChecker.class).validateBeforeCommit(conversionContext.getCreatedEntities());
                } catch (IncorrectReferenceException e) {
                    throw e;
                } catch (RuntimeException e) {
                    restoException.addSuppressed(e);
                }
                throw restoException;
            }
        } else {
            // Non-strict mode: undefined references in each created entity are fixed in place.
            // Changed entities are marked updated in the root transaction, so the repair is
            // written by the next flush task.
            for (CachedEntity loadedEntity : conversionContext.getCreatedEntities()) {
                boolean changed = XMLConverter.INSTANCE.fixUndefinedEntities(loadedEntity, conversionContext, ENTITY_CLONE_STRATEGY, new IdentityHashSet<>());
                if (changed) {
                    LOG.warn("Fixed invalid references in " + loadedEntity.getClass().getName() + " " + loadedEntity.getId());
                    rootTransaction.onUpdated(loadedEntity);
                }
            }
        }

        LOG.debug("Data loaded, fixing references...");
        // Per the log message, copying each entity onto itself is the reference-fixing pass. It
        // runs only after every loader and forced entity is in entities, so all targets are
        // present.
        for (final CachedEntity entity : entities.values()) {
            EntityUtil.deepClone(entity, entity);
        }

        // validate cached entities revision
        try {
            // The first session must already be closed here. This second session is committed only
            // if the revision check and every XML write succeed.
            if (HibernateSession.isOpened()) {
                throw RestoException.format("HibernateSession already opened");
            }
            HibernateSession.openUnchecked();
            revision = validateAndAdjustRevisionCached(revision);

            // XML rows rewritten below use the final revision computed just above.
            XMLEntityDao xmlEntityDao = new XMLEntityDao(HibernateSession.getJDBCConnection(), revision);
            // Nested map: field name, then entity class, then a pair of (column value, XML value),
            // then the entities. Each group is logged once, listing at most MESSAGE_ENTITIES_LIMIT
            // entities.
            conversionContext.getFieldValueReplacements().forEach((fieldName, valuesByClass) -> {
                valuesByClass.forEach((clazz, entitiesByPair) -> {
                    entitiesByPair.forEach((replacementPair, entities) -> {
                        LOG.warn.stacktrace(RestoException.format("Replacing value stored in xml with column value: \"%s\" = '%s' instead of '%s': %s x %d%n%s",
                                fieldName, replacementPair.getFirst(), replacementPair.getSecond(), clazz.getSimpleName(), entities.size(),
                                entities.stream().limit(MESSAGE_ENTITIES_LIMIT).map(Object::toString).collect(Collectors.joining(System.lineSeparator()))));
                        // With writes enabled, each entity's stored XML property is set to the
                        // column value, or made null, without changing its revision; in read-only
                        // mode only the warnings remain.
                        if (restoProperties.isDbWriteEnabled()) {
                            entities.forEach(entity -> {
                                XMLEntity xmlEntity = xmlEntityDao.load(entity.getId());
                                XMLValue property = xmlEntity.getOrCreateProperty(fieldName);
                                Object newValue = replacementPair.getFirst();
                                if (newValue == null) {
                                    property.makeNull();
                                } else {
                                    property.setAtomValue(TypesUtil.getDataClass(newValue), newValue);
                                }
                                xmlEntityDao.updateWithSameRevision(xmlEntity);
                            });
                        } else {
                            LOG.warn("Query skipped: we are in read only mode");
                        }
                    });
                });
            });

            HibernateSession.commit();
        } finally {
            HibernateSession.close();
        }

        // The revision manager counts from the final revision and holds the root transaction's
        // revision open, so no direct database transaction is handed the same one.
        getRevisionManager().reset(revision);
        rootTransaction.initRevision(getRevisionManager().getNewRevision());

        // finishLoadData sets entitiesLoaded. DbGuidsFilter is initialized only after that,
        // against the fully loaded manager.
        finishLoadData();
        RestoServiceLocator.get(DbGuidsFilter.class).init(this, false);

        return revision;
    }

    // Loads one loader's entities and merges each into memory. Clearing the Hibernate session
    // after every loader empties its first-level cache, and any failure is rethrown with the
    // loader's data class in the message.
    private <T extends CachedEntity> void addAllOnLoad(
            final CachedEntityLoader<T> loader,
            final @Nullable DateInterval dateInterval,
            UpdatableConversionContext context
    ) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        final Collection<T> loadedEntities;
        try {
            loadedEntities = loader.loadAll(dateInterval, context);
            HibernateSession.get().clear();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot load entities of %s", loader.getDataClass());
        }
        for (final T entity : loadedEntities) {
            // Загруженная сущность сразу заменяет старую, если она в памяти уже есть.
            addOnLoad(loader, entity);
        }
    }

    private <T extends CachedEntity> void addOnLoad(CachedEntityLoader<T> loader, T entity) {
        // An existing instance with the same id is kept and overwritten, so references other
        // objects hold to it stay valid. The root transaction sees loaded, updating and updated
        // for it, and the loader re-adds it to its indexes.
        final CachedEntity oldValue = entities.get(entity.getId());
        if (oldValue != null) {
            rootTransaction.onLoaded(oldValue);
            rootTransaction.onUpdating(oldValue);
            EntityUtil.deepClone(entity, oldValue);
            loader.addToIndexes((T) oldValue, false);
            rootTransaction.onUpdated(oldValue);
        } else {
            // A new entity is stored with created=false, because it comes from the database and
            // was not created now.
            putCachedEntity(loader, entity, false);
        }
    }

    // Raises the revision to the highest loadMaxRevision of the non-cached loaders, saving each
    // raise and moving the next revision along. With a global revision of 100 and a loader maximum
    // of 105, the global revision becomes 105 and new changes get 106.
    private int validateAndAdjustRevisionNonCached(int revision) {
        LOG.info("Validating revisions of non-cached entities...");
        for (CachedEntityLoader<?> loader : AllEntityLoaders.getOnlyNonCachedEntityLoaders()) {
            RestoServiceLocator.get(RuntimeManager.class).assertWorking();
            int nonCachedRevision = loader.loadMaxRevision();
            if (nonCachedRevision > revision) {
                LOG.warn.format(
                        "Actual revision of non-cached entities differs from DBVersion. Adjusting DBVersion. DBVersion: %d, max actual: %d, entities class: %s",
                        revision, nonCachedRevision, loader.getDataClass().getSimpleName()
                );
                revision = nonCachedRevision;
                RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision);
                rootTransaction.initRevision(revision + 1);
            }
        }
        return revision;
    }

    // Finds the highest revision among cached entities and collects every entity at it for the
    // log. Because the maximum starts at 0, negative revisions are counted and logged but never
    // become the maximum. With revisions 7, 9 and 9 against a DB revision of 8, two entities are
    // listed and the revision becomes 9, so new changes get 10.
    private int validateAndAdjustRevisionCached(int revision) {
        LOG.info("Validating revisions of cached entities...");
        int actualRevision = 0;
        final List<Replicatable> entitiesWithActualRevision = new ArrayList<>();
        for (final Replicatable entity : entities.values()) {
            if (entity.getRevision() < 0) {
                entitiesWithNegativeRevisionCount++;
                LOG.error.format("Skipped entity with negative revision %d: %s", entity.getRevision(), entity);
            }
            final int entityRevision = entity.getRevision();
            if (entityRevision > actualRevision) {
                actualRevision = entity.getRevision();
                entitiesWithActualRevision.clear();
                entitiesWithActualRevision.add(entity);
            } else if (entityRevision == actualRevision) {
                entitiesWithActualRevision.add(entity);
            }
        }
        if (entitiesWithNegativeRevisionCount > 0) {
            LOG.error.stacktrace(RestoException.format("%d entities with negative revision found. Please revert manual database modifications after maintenance.", entitiesWithNegativeRevisionCount));
        }

        if (actualRevision > revision) {
            LOG.warn.format(
                    "Actual revision of some cached entities differs from DBVersion. Adjusting DBVersion. DBVersion: %d, max actual: %d, entities (%d total):%n%s",
                    revision, actualRevision, entitiesWithActualRevision.size(),
                    entitiesWithActualRevision.stream().limit(MESSAGE_ENTITIES_LIMIT).map(Object::toString).collect(Collectors.joining(System.lineSeparator()))
            );
            revision = actualRevision;
            RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision);
            rootTransaction.initRevision(revision + 1);
        } else {
            LOG.info(String.format("Actual revisions of cached entities are valid. DBVersion: %d, max actual: %d", revision, actualRevision));
        }
        return revision;
    }

    // Calls onLoadingFinished on each loader in loader order, then marks the cache loaded; a
    // second call throws.
    public void finishLoadData() {
        if (entitiesLoaded) {
            throw Exceptions.illegalState("Entities are already loaded");
        }
        for (final CachedEntityLoader<?> loader : AllEntityLoaders.getAllLoadersOrdered()) {
            loader.onLoadingFinished();
        }

        entitiesLoaded = true;
    }

    @Transactional
    public void putNonCachedEntities(@NotNull Map<Guid, CachedEntity> nonCachedEntities) {
        // Non-cached entities are added to the current transaction, which may be an inner one;
        // get(Guid) finds them there.
        acquireWriteLock();
        try {
            currentTransaction.putAllNonCachedEntities(nonCachedEntities);
        } finally {
            releaseWriteLock();
        }
    }

    @Transactional
    public void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> nonCachedEntities) {
        // Stamps each entity with the highest uncommitted revision. It then registers them with
        // the root transaction directly, bypassing any inner transaction, and without taking the
        // write lock.
        final int revision = getRevisionManager().getMaxUncommittedRevision();
        nonCachedEntities.forEach(entity -> entity.setRevision(revision));
        rootTransaction.putAllNonCachedEntitiesToBumpRevision(nonCachedEntities);
    }

    // Validates every cached entity with one shared processedObjects set, so an object reachable
    // from several entities is checked once. Errors are prefixed with the owning entity's default
    // string; they throw only when strict validation on load is set, and otherwise log a warning.
    public void validateAllEntities() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        final int entitiesCount = entities.values().size();
        LOG.info(String.format("Validating %s entities", entitiesCount));
        final IdentityHashSet<Entity> processedObjects = new IdentityHashSet<>(entitiesCount);
        for (final CachedEntity entity : entities.values()) {
            validator.validate(entity, new ChildValidationInfo(validationInfo, "%s: ", entity.defaultToString()), processedObjects);
        }
        LOG.info(String.format("Processed count: %s", processedObjects.size()));
        if (validationInfo.isError()) {
            final String message = "Entities validation failed:\n" + validationInfo.getErrors();
            if (restoProperties.isDbStrictValidationOnLoad()) {
                throw new RestoException(message);
            } else {
                LOG.warn(message);
            }
        } else {
            LOG.info("Validating all entities completed without errors");
        }
    }

    public boolean isEntitiesLoaded() {
        return entitiesLoaded;
    }

    // Sets the loaded flag directly, without calling any loader's onLoadingFinished.
    public void setEntitiesLoaded(boolean entitiesLoaded) {
        this.entitiesLoaded = entitiesLoaded;
    }

    @Override
    @NotNull
    public Date getClientPeriodStartDate() {
        return clientPeriodStartDate;
    }

    // Computes the server period start with a zero-day shift and then derives the client period
    // start from the same delegate, so both are set together and published.
    public void initPeriodStartDate() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        periodStartDate = asyncEntityManagerUtil.calcPeriodStartDate(0);
        initClientPeriodStartDate();
        LOG.info.format("Server period start date: %s", DateUtils.DATETIME_FORMAT.format(periodStartDate));
    }

    // Moves the server period start and unloads the cached entities now outside it. The new date
    // is set before the lock is taken, and it stays even if unloading fails. Any failure is logged
    // and ends the method, while the finally block still clears loader caches and releases the
    // lock.
    public void updatePeriodStartDate(@NotNull Date newPeriodStartDate) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        final Date oldPeriodStartDate = DateUtils.copyDate(periodStartDate);
        periodStartDate = newPeriodStartDate;
        LOG.info.format("Server period start date changed. Entities unloading process started. Old date: %s, new date: %s.",
                DateUtils.DATETIME_FORMAT.format(oldPeriodStartDate), DateUtils.DATETIME_FORMAT.format(periodStartDate));
        long startTotalTime = System.currentTimeMillis();
        final Set<String> restrictedClasses = restoProperties.getAemUnloadRestrictedClasses();
        acquireWriteLock();
        final List<CachedEntity> orderedByDependency = new ArrayList<>();
        try {
            for (CachedEntity entity : entities.values()) {
                // Classes listed in the restriction property, and any class below them, are never
                // unloaded.
                if (isUnloadRestricted(entity.getClass(), restrictedClasses)) {
                    continue;
                }
                final CachedEntityLoader<CachedEntity> loader = getEntityLoader(entity);
                // Entities that the current transaction still holds are kept in memory.
                if (loader.canBeUnloaded(entity, periodStartDate) && !currentTransaction.containsEntity(entity)) {
                    orderedByDependency.add(entity);
                }
            }

            LOG.info("Entities sorting started.");
            long startSortingTime = System.currentTimeMillis();
            // Dependency order decides the order in which entities are unloaded; the false flag is
            // passed where mergeAllUnsavedData passes true for its checked sort.
            RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper().sortPersistedEntities(orderedByDependency, false);
            LOG.info.format("Entities sorting finished. Sorting time: %dms", System.currentTimeMillis() - startSortingTime);

            orderedByDependency.forEach(this::unload);
        } catch (Exception e) {
            LOG.warn.format(e, "Entities unloading process failed. Total time: %dms", System.currentTimeMillis() - startTotalTime);
            return;
        } finally {
            AllEntityLoaders.getAllLoadersOrdered().forEach(CachedEntityLoader::clearInternalCaches);

            releaseWriteLock();
            LOG.info.format("Entities unloading process finished. Total time: %dms, entities unloaded: %d",
                    System.currentTimeMillis() - startTotalTime, orderedByDependency.size());
        }
    }

    // Walks from cls up to, but not including, Entity and matches simple names. Naming a
    // superclass therefore restricts every subclass, and cls must descend from Entity for the loop
    // to stop.
    private static boolean isUnloadRestricted(@NotNull Class<?> cls, @NotNull Set<String> restrictedClasses) {
        for (Class<?> c = cls; c != Entity.class; c = c.getSuperclass()) {
            if (restrictedClasses.contains(c.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    private void initClientPeriodStartDate() {
        clientPeriodStartDate = calcClientPeriodStartDate();
        RestoServiceLocator.get(RuntimeManager.class).setClientPeriodStartDate(clientPeriodStartDate);
        LOG.info.format("User period start date: %s", DateUtils.DATETIME_FORMAT.format(clientPeriodStartDate));
    }

    @NotNull
    public Date calcClientPeriodStartDate() {
        // The configured shift applies only if replication is effectively enabled or the edition
        // provider reports isReplicatingRms or isCurrentEditionChain; otherwise the shift is 0 and
        // the client period matches the server period.
        int periodShiftDays = !restoProperties.isEffectivelyEnableReplication() && !RestoServiceLocator.get(EditionInfoProvider.class).isReplicatingRms() && !RestoServiceLocator.get(EditionInfoProvider.class).isCurrentEditionChain()
                ? 0
                : restoProperties.getDbPeriodLengthShift();
        return asyncEntityManagerUtil.calcPeriodStartDate(periodShiftDays);
    }

    // Only stores and publishes the new client date; no entities are unloaded, and unlike the
    // server date no executor context is asserted.
    public void updateClientPeriodStartDate(@NotNull Date newClientPeriodStartDate) {
        final Date oldClientPeriodStartDate = DateUtils.copyDate(clientPeriodStartDate);
        clientPeriodStartDate = newClientPeriodStartDate;
        RestoServiceLocator.get(RuntimeManager.class).setClientPeriodStartDate(clientPeriodStartDate);
        LOG.info.format("User period start date changed. Old date: %s, new date: %s.",
                DateUtils.DATETIME_FORMAT.format(oldClientPeriodStartDate), DateUtils.DATETIME_FORMAT.format(clientPeriodStartDate));
    }

    // Turns transaction events into changes to entities, entitiesByClass and loader indexes, then
    // forwards them to the normal or rollback multicaster.
    private class EntityStorage implements ObjectEventListener<CachedEntity> {

        @Override
        public void onCreated(CachedEntity entity) {
            final CachedEntityLoader loader = getEntityLoader(entity);
            // isForceLoadClass indicates that entity must be saved, regardless of its period
            final boolean ignoreCheck = AllEntityLoaders.isForceLoadClass(entity.getClass());
            // A created entity must fall inside the current period unless its class is
            // force-loaded.
            if (!ignoreCheck && !loader.isInInterval(entity, getCurrentPeriod(true))) {
                throw RestoException.format("Entity %s is not in current period: %s", entity, getCurrentPeriod(true));
            }
            // Cached entities enter the maps with created=true; non-cached ones are held only by
            // the current transaction, where get(Guid) looks them up.
            if (loader.isCachedInMemory(entity)) {
                putCachedEntity(loader, entity, true);
            } else {
                currentTransaction.putNonCachedEntity(entity);
            }

            if (!duringRollback) {
                entity.setLastModifyNode(null);
            }
            getEventMulticaster().onCreated(entity);
        }

        @Override
        public void onUpdating(CachedEntity entity) {
            // Removing from the indexes before the caller changes fields drops index entries built
            // from the old values; onUpdated re-adds the entity with the new values.
            getEventMulticaster().onUpdating(entity);
            final CachedEntityLoader loader = getEntityLoader(entity);
            if (loader.isCachedInMemory(entity)) {
                loader.removeFromIndexes(entity);
            }
        }

        @Override
        public void onUpdated(CachedEntity entity) {
            // в процессе отката lastModifyNode не сбрасываем
            if (!duringRollback) {
                entity.setLastModifyNode(null);
            }
            getEventMulticaster().onUpdated(entity);
            final CachedEntityLoader<CachedEntity> loader = getEntityLoader(entity);
            if (loader.isCachedInMemory(entity)) {
                loader.addToIndexes(entity, false);
            } else if (entities.containsKey(entity.getId())) {
                deleteFromCacheAndIndexes(entity, loader);
            }
        }

        @Override
        public void onDeleted(CachedEntity entity) {
            final CachedEntityLoader<? super CachedEntity> loader = getEntityLoader(entity);
            // Non-cached entities have nothing in the maps, so only the event is sent for them.
            if (loader.isCachedInMemory(entity)) {
                deleteFromCacheAndIndexes(entity, loader);
            }
            getEventMulticaster().onDeleted(entity);
        }

        @Override
        public void onUnloading(CachedEntity entity) {
            getEventMulticaster().onUnloading(entity);
        }

        @Override
        public void onUnloaded(CachedEntity entity) {
            getEventMulticaster().onUnloaded(entity);
        }

        /**
         * Removes by id and throws if the id is absent. When a copy is passed, the stored instance
         * is the one removed from the class bucket and the indexes.
         */
        private void deleteFromCacheAndIndexes(@NotNull CachedEntity entity, @NotNull CachedEntityLoader loader) {
            final CachedEntity original = entities.remove(entity.getId());
            if (original == null) {
                throw RestoException.format("Entity with given id does not exists: %s", entity);
            } else if (entity != original) {
                LOG.warn.format("Deleting entity from EM via its copy: %s", entity);
            }
            entitiesByClass.remove(loader.getDataClass(), original);
            loader.removeFromIndexes(original);
        }

        private ObjectEventListener<CachedEntity> getEventMulticaster() {
            // Rollback events go to a separate multicaster, chosen by the duringRollback flag.
            return duringRollback ? rollbackEventMulticaster : AsyncEntityManager.this.eventMulticaster;
        }
    }

    private static CachedEntityLoader<CachedEntity> getEntityLoader(CachedEntity entity) {
        return (CachedEntityLoader<CachedEntity>) AllEntityLoaders.getEntityLoader(entity.getClass());
    }

    // The duplicate-id check runs before the write lock is taken. The transaction records the
    // creation before EntityStorage puts the entity into the maps.
    @Override
    public void save(@NotNull CachedEntity entity) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        threadInterrupter.assertInterrupted(Thread.currentThread());
        if (entities.containsKey(entity.getId())) {
            throw RestoException.format("Entity with given id already exists: %s", entity.getId());
        }
        acquireWriteLock();
        try {
            currentTransaction.onCreated(entity);
            entityStorage.onCreated(entity);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void updating(@NotNull CachedEntity entity) {
        threadInterrupter.assertInterrupted(Thread.currentThread());
        // Entities that the manager does not contain are ignored. This call must come before the
        // fields change, and update after.
        if (contains(entity)) {
            acquireWriteLock();
            try {
                currentTransaction.onUpdating(entity);
                entityStorage.onUpdating(entity);
            } finally {
                releaseWriteLock();
            }
        }
    }

    @Override
    public void update(@NotNull CachedEntity entity) {
        threadInterrupter.assertInterrupted(Thread.currentThread());
        if (contains(entity)) {
            acquireWriteLock();
            try {
                currentTransaction.onUpdated(entity);
                entityStorage.onUpdated(entity);
            } finally {
                releaseWriteLock();
            }
        }
    }

    // There is no contains check; EntityStorage removes only cached entities and just sends events
    // for the others.
    @Override
    public void delete(@NotNull CachedEntity entity) {
        threadInterrupter.assertInterrupted(Thread.currentThread());
        acquireWriteLock();
        try {
            currentTransaction.onDeleted(entity);
            entityStorage.onDeleted(entity);
        } finally {
            releaseWriteLock();
        }
    }

    // Unloading bypasses the transaction entirely. The entity's id is registered in DbGuidsFilter,
    // which getOrLoadCachedEntity consults before loading from the database.
    private void unload(@NotNull CachedEntity entity) {
        final CachedEntityLoader<CachedEntity> loader = getEntityLoader(entity);
        entityStorage.onUnloading(entity);
        entityStorage.deleteFromCacheAndIndexes(entity, loader);
        entityStorage.onUnloaded(entity);
        RestoServiceLocator.get(DbGuidsFilter.class).put(entity, loader);
    }

    @Deprecated
    private @Nullable CachedEntity get(String id) {
        // If Guid.parseUUID returns null, requireNonNull throws.
        return this.get(Objects.requireNonNull(Guid.parseUUID(id)));
    }

    /**
     * Deprecated. Instead use getAll(Class)
     */
    @Deprecated
    private Collection<?> getAll(@NotNull String className) {
        // Linear search over all entity classes by simple name; the first CachedEntity match wins,
        // and no match throws IllegalArgumentException.
        final Collection<Class<?>> classes = RestoServiceLocator.get(ClassPathEntityClassesResolver.class).getEntityClasses();
        for (Class cls : classes) {
            if (CachedEntity.class.isAssignableFrom(cls) && className.equals(cls.getSimpleName())) {
                return getAllCached(cls);
            }
        }
        throw new IllegalArgumentException("No such cached entity class: " + className);
    }

    @Override
    public @Nullable CachedEntity get(Guid id) {
        acquireReadLock();
        try {
            final CachedEntity entity;
            // Lookup order: the cache, then temporaryLoadMap (filled only while loading), then the
            // non-cached entities of the current transaction; null if none has the id.
            entity = entities.get(id);
            return entity != null ? entity :
                   temporaryLoadMap.get(id) != null ? temporaryLoadMap.get(id) : currentTransaction.getNonCachedEntity(id);
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends CachedEntity> Collection<T> getAll(@NotNull Class<T> cls) {
        return getAllCached(cls);
    }

    @Override
    public <T extends CachedEntity> Collection<T> getAllCached(Class<T> cls) {
        // With a root class, its bucket is copied, and filtered when cls is a subclass. Without
        // one, cls sits above the loader classes, so every loader whose data class is assignable
        // to cls contributes its whole bucket. The result is always a new list.
        final Class<? extends CachedEntity> rootClass = RestoServiceLocator.get(ClassesRegistry.class).getRootClass(cls);
        if (rootClass != null) {
            acquireReadLock();
            try {
                final Collection<CachedEntity> rootEntities = entitiesByClass.get(rootClass);
                if (rootClass == cls) {
                    return (Collection) new ArrayList<>(rootEntities);
                }
                final ArrayList<CachedEntity> result = new ArrayList<>();
                for (final CachedEntity entity : rootEntities) {
                    if (cls.isAssignableFrom(entity.getClass())) {
                        result.add(entity);
                    }
                }
                return (Collection) result;
            } finally {
                releaseReadLock();
            }
        } else {
            final ArrayList<CachedEntity> result = new ArrayList<>();
            acquireReadLock();
            try {
                for (CachedEntityLoader<?> loader : AllEntityLoaders.getAllLoadersOrdered()) {
                    final Class<? extends CachedEntity> baseClass = loader.getDataClass();
                    if (cls.isAssignableFrom(baseClass)) {
                        result.addAll(entitiesByClass.get(baseClass));
                    }
                }
            } finally {
                releaseReadLock();
            }
            return (Collection) result;
        }
    }

    @Override
    public <T extends CachedEntity> @Nullable T getOrLoadCachedEntity(@NotNull Class<T> cls, @NotNull Guid id) {
        // Returns the entity from memory if present. Non-cacheable types throw, and fully
        // cacheable types return null, since memory holds all of them. Otherwise the entity is
        // read in a readonly session, unless the DB ID check is enabled and DbGuidsFilter rules
        // the id out; a found entity has its references resolved and is cached.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        T entity = get(cls, id);
        if (entity == null) {
            final CachedEntityLoader<T> loader = AllEntityLoaders.getEntityLoader(cls);
            if (!loader.isCacheable()) {
                throw RestoException.format("Loading a non-cached entity of type %s is not allowed", cls.getName());
            }
            if (!loader.isFullyCacheable()) {
                if (!restoProperties.isReplicationEntitiesIdsCheckInDbEnabled() || RestoServiceLocator.get(DbGuidsFilter.class).dbMightContainInClosedPeriod(loader, id)) {
                    entity = RestoServiceLocator.get(RestoExecutor.class).execUnsafe(() -> {
                        return HibernateSession.execReadonly(() -> loader.get(cls, id));
                    });

                    if (entity != null) {
                        resolveReferencesAndPutCachedEntity(loader, entity);
                    }
                }
            }
        }
        return entity;
    }

    @Override
    public <T extends CachedEntity> void putCachedEntity(@NotNull T entity) {
        // Public entry for caching an entity built elsewhere; only cacheable types are accepted.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        final Class<T> cls = (Class<T>) entity.getClass();
        final CachedEntityLoader<? super T> loader = AllEntityLoaders.getEntityLoader(cls);
        if (!loader.isCacheable()) {
            throw RestoException.format("Loading a non-cached entity of type %s is not allowed", cls.getName());
        }
        resolveReferencesAndPutCachedEntity(loader, entity);
    }

    private <T extends CachedEntity> void resolveReferencesAndPutCachedEntity(@NotNull CachedEntityLoader<T> loader, @NotNull T entity) {
        // Copying the entity onto itself resolves its references before it becomes visible in the
        // maps.
        EntityUtil.deepClone(entity, entity);
        putCachedEntity(loader, entity, false);
    }

    private <T extends CachedEntity> void putCachedEntity(@NotNull CachedEntityLoader<T> loader, @NotNull T entity, boolean created) {
        acquireWriteLock();
        try {
            // The loader's data class, not the entity's own class, is the entitiesByClass key,
            // which is what getAllCached relies on.
            final Class<? extends T> rootClass = loader.getDataClass();
            entities.put(entity.getId(), entity);
            entitiesByClass.put(rootClass, entity);
            loader.addToIndexes(entity, created);
        } finally {
            releaseWriteLock();
        }
    }

    public EntitiesFlushTask generateUpdateTask() {
        // Before loading completes, the startup error recorded by RuntimeManager, if any, becomes
        // the cause of the exception thrown.
        if (!entitiesLoaded) {
            final RuntimeManager runtimeManager = RestoServiceLocator.getInstance().tryGetService(RuntimeManager.class);
            if (runtimeManager != null) {
                final Throwable cause = runtimeManager.getStartError();
                if (cause != null) {
                    throw RestoException.wrap(cause).format("Entities not loaded: startup error occurred");
                }
            }
            throw RestoException.format("Entities not loaded: server not yet started or unknown error occurred");
        }

        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // The root transaction collects its pending changes into the task that the caller writes
        // to the database.
        final EntitiesFlushTask flushTask = rootTransaction.flushEntities();
        return flushTask;
    }

    public <T extends CachedEntity> void saveReferencedEntities(final Set<T> entitiesToSave) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // RepeatingLogger is keyed by reference path, so the same missing path is not logged in
        // full for every entity.
        try (RepeatingLogger rl = new RepeatingLogger()) {
            for (final CachedEntity entity : Sets.newHashSet(entitiesToSave)) {
                // Only references that the foreign key helper also reports are acted on; the
                // others are skipped, as the trace message says.
                Set<Entity> referencedEntitiesOld = RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper().getReferencedEntities(entity);
                for (final Map.Entry<String, CachedEntity> entry : ForeignKeysHelper.getAllReferencedEntities(entity).entrySet()) {
                    final String pathToReferencedEntity = entry.getKey();
                    final CachedEntity referencedEntity = entry.getValue();

                    // см. ForeignKeysHelper.getAllReferencedEntities
                    if (!referencedEntitiesOld.contains(referencedEntity)) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format("referencedEntities doesn't contain entity '%s' referenced by '%s'. Skipping this entity.", referencedEntity, entity));
                        }
                        continue;
                    }
                    // A referenced entity that is neither in the manager nor part of this batch is
                    // created here. If another instance with the same id exists, it is skipped;
                    // validation errors are logged but do not stop the creation.
                    if (!contains(referencedEntity) && !entitiesToSave.contains(referencedEntity)) {
                        LOG.info.format(rl, () -> pathToReferencedEntity,
                                "BUG! Entity '%s' referenced by '%s' via '%s' path was not saved.",
                                referencedEntity, entity, pathToReferencedEntity);
                        if (contains(referencedEntity.getId())) {
                            LOG.warn.format("Failed to save referenced entity - another entity with same id exists: %s", referencedEntity.getId());
                            continue;
                        }
                        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
                        validator.validate(referencedEntity, validationInfo);
                        if (validationInfo.isError()) {
                            LOG.error.format("Failed to validate entity '%s' referenced by '%s' via '%s' path. Validation error: %s",
                                    referencedEntity, entity, pathToReferencedEntity, validationInfo.getErrors()
                            );
                        }
                        acquireWriteLock();
                        try {
                            currentTransaction.onCreated(referencedEntity);
                            entityStorage.onCreated(referencedEntity);
                        } finally {
                            releaseWriteLock();
                        }
                    }
                }
            }
        }
    }

    public Date getLastChangeDate() {
        return rootTransaction.getLastChangeDate();
    }

    // After a flush, ids listed for rollback are restored: an entity with a saved copy is merged
    // back, one without is force-deleted, and ids no longer present are skipped. If the flush
    // failed, all its pending work is queued again in the current transaction.
    public void readd(EntitiesFlushTask flushTask) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        for (Guid id : flushTask.getEntitiesToRollback()) {
            final CachedEntity savedEntity = flushTask.getEntitiesToRollbackSaved().get(id);
            final CachedEntity cachedEntity = get(id);
            if (cachedEntity == null) {
                continue;
            } else if (savedEntity == null) {
                LOG.warn.format("Deleting invalid entity: %s %s", cachedEntity.getClass(), cachedEntity.getId());
                cachedEntity.forcedDelete();
            } else {
                LOG.warn.format("Rolling back invalid entity: %s %s", cachedEntity.getClass(), cachedEntity.getId());
                savedEntity.forcedMerge();
            }
        }
        if (!flushTask.isSucceeded()) {
            acquireWriteLock();
            try {
                readdEntities(currentTransaction, flushTask);
            } finally {
                releaseWriteLock();
            }
        }
    }

    // Replays creates, then updates, then deletes. Each update runs onUpdating and onUpdated with
    // business field checks turned off, so the replay is not rejected by those checks.
    private static void readdEntities(Transaction<CachedEntity> transaction, EntitiesFlushTask flushTask) {
        LOG.warn.format("Rescheduling creation of %d entities", flushTask.getEntitiesToCreateIds().size());
        for (Guid id : flushTask.getEntitiesToCreateIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                transaction.onCreated(entity);
            }
        }
        LOG.warn.format("Rescheduling update of %d entities", flushTask.getEntitiesToUpdateIds().size());
        for (Guid id : flushTask.getEntitiesToUpdateIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                transaction.onUpdating(entity);
                entity.setBusinessFieldsCheckEnabled(false);
                transaction.onUpdated(entity);
            }
        }
        LOG.warn.format("Rescheduling deletion of %d entities", flushTask.getEntitiesToDeleteIds().size());
        for (Guid id : flushTask.getEntitiesToDeleteIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                transaction.onDeleted(entity);
            }
        }
    }

    /**
     * Merges task's entities into currently loaded ones, using loaded entities references.
     *
     * @param flushTask task whose entities are merged into current loaded entities.
     */
    void mergeAllUnsavedData(final EntitiesFlushTask flushTask) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // The root transaction continues from the task's revision.
        rootTransaction.initRevision(flushTask.getRevision());

        final List<CachedEntity> entitiesToCreateOrUpdate = new ArrayList<>();
        for (Guid id : flushTask.getEntitiesToCreateIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                entitiesToCreateOrUpdate.add(entity);
            }
        }
        for (Guid id : flushTask.getEntitiesToUpdateIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                entitiesToCreateOrUpdate.add(entity);
            }
        }

        final List<CachedEntity> entitiesToDelete = new ArrayList<>();
        for (Guid id : flushTask.getEntitiesToDeleteIds()) {
            CachedEntity entity = flushTask.getEntity(id);
            if (entity != null) {
                entitiesToDelete.add(entity);
            }
        }
        // When nothing is created, updated or deleted, the method returns here.
        if (entitiesToCreateOrUpdate.isEmpty() && entitiesToDelete.isEmpty()) {
            return;
        }

        final HibernateConfiguration hibernateConfiguration = RestoServiceLocator.get(HibernateConfiguration.class);
        final ForeignKeysHelper foreignKeysHelper = hibernateConfiguration.getForeignKeysHelper();

        // sort entitiesToCreateOrUpdate by dependencies, with check
        foreignKeysHelper.sortPersistedEntities(entitiesToCreateOrUpdate, true);

        List<CachedEntity> updatedEntities = new ArrayList<>();
        List<CachedEntity> createdEntities = new ArrayList<>();
        for (final CachedEntity entity : entitiesToCreateOrUpdate) {
            final CachedEntity oldValue = entities.get(entity.getId());
            if (oldValue == null) {
                createdEntities.add(entity);
            } else if (oldValue.getClass() != entity.getClass()) {
                LOG.warn.format("Cannot merge entities of different classes, therefore ignoring update. Old class: %s, new class: %s. Old entity: %s, new entity: %s",
                        oldValue.getClass().getName(), entity.getClass().getName(), oldValue, entity);
            } else {
                updatedEntities.add(entity);
            }
        }

        for (final CachedEntity entity : createdEntities) {
            // Each new entity has its references resolved before save, and it goes through the
            // normal transaction and storage path.
            EntityUtil.deepClone(entity, entity);
            save(entity);
        }
        for (final CachedEntity entity : updatedEntities) {
            // The task's data is copied into the cached instance, which is then copied onto itself
            // to re-resolve its references, all between updating and update so the indexes are
            // rebuilt.
            final CachedEntity oldValue = entities.get(entity.getId());
            updating(oldValue);
            EntityUtil.deepClone(entity, oldValue);
            EntityUtil.deepClone(oldValue, oldValue);
            update(oldValue);
        }
        for (final CachedEntity entity : entitiesToDelete) {
            final CachedEntity cachedEntity = entities.get(entity.getId());
            if (cachedEntity != null) {
                delete(cachedEntity);
            }
        }
        // Entities referenced by the merged entities but missing from memory are created last.
        saveReferencedEntities(Sets.newHashSet(Iterables.concat(createdEntities, updatedEntities)));
    }

    @Override
    public void runTransacted(boolean readonly, @NotNull final Runnable transactionWorker) {
        // Readonly work, when enabled, runs with no inner transaction and nothing to roll back.
        // Other work runs in a new inner transaction that is committed on success. The finally
        // block always marks the thread non-interruptable, closes the inner transaction through
        // rollbackCurrentTransaction, and restores the previous one, whether the commit succeeded
        // or not.
        final Runnable cmd = new Runnable() {
            @Override
            public void run() {
                if (readonly && restoProperties.isRestoExecutorReadonlyOperationEnabled()) {
                    try {
                        runTransactionWorker(transactionWorker);
                    } catch (Exception e) {
                        // rollback is not needed for readonly
                        throw RestoException.rethrow(e);
                    }
                } else {
                    Transaction<CachedEntity> newTransaction = currentTransaction.createInnerTransaction();
                    Transaction<CachedEntity> oldTransaction = currentTransaction;
                    currentTransaction = newTransaction;
                    try {
                        runTransactionWorker(transactionWorker);
                        setNonInterruptableBeforeCommit();
                        newTransaction.commit();
                    } catch (Exception e) {
                        throw RestoException.rethrow(e);
                    } finally {
                        setNonInterruptableBeforeRollback();
                        rollbackCurrentTransaction();
                        currentTransaction = oldTransaction;
                    }
                }
            }

            private void runTransactionWorker(@NotNull Runnable transactionWorker) throws InterruptedException, ExecutionException, TimeoutException {
                transactionWorker.run();
                // A RunnableFuture records failures instead of throwing them from run; get, called
                // after run has finished, rethrows such a failure as an ExecutionException, so the
                // nanosecond timeout does not make it wait.
                if (transactionWorker instanceof RunnableFuture) {
                    ((RunnableFuture) transactionWorker).get(1, TimeUnit.NANOSECONDS);
                }
            }

            private void setNonInterruptableBeforeCommit() {
                threadInterrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), false);
            }

            private void setNonInterruptableBeforeRollback() {
                threadInterrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), false);
            }
        };
        // The delegate runs cmd immediately with a Hibernate session and the executor context; the
        // readonly flag is passed along.
        asyncEntityManagerUtil.callNowWithSessionAndContext(cmd, readonly);
    }

    public void addAfterTransactionCommitListener(ObjectEventListener<CachedEntity> listener) {
        // Listeners are registered on the root transaction as inner-transaction listeners, so they
        // are called when inner transactions commit.
        rootTransaction.addInnerAfterCommitListener(listener);
    }

    public void removeAfterTransactionCommitListener(ObjectEventListener<CachedEntity> listener) {
        rootTransaction.removeInnerAfterCommitListener(listener);
    }

    @Override
    public void addBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> listener) {
        rootTransaction.addInnerBeforeCommitListener(listener);
    }

    @Override
    public void removeBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> listener) {
        rootTransaction.removeInnerBeforeCommitListener(listener);
    }

    private Transaction<CachedEntity> getCurrentTransaction() {
        return currentTransaction;
    }

    public void clearPendingFlush() {
        LOG.debug("Clearing pending flush...");
        // Commits the current transaction, then builds a flush task; the task is not used here.
        commitCurrentTransaction();
        generateUpdateTask();
    }

    public void commitCurrentTransaction() {
        acquireWriteLock();
        try {
            getCurrentTransaction().commit();
        } finally {
            releaseWriteLock();
        }
    }

    public void rollbackCurrentTransaction() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("rollbackCurrentTransaction()");
        }
        // The root transaction is never closed. An inner one is closed with entityStorage as its
        // listener, so undone changes reach the maps and indexes with duringRollback set; failures
        // are only logged, and the flag and the transaction locals are reset either way.
        if (currentTransaction != rootTransaction) {
            duringRollback = true;
            acquireWriteLock();
            try {
                currentTransaction.close(entityStorage);
            } catch (Exception e) {
                LOG.warn.format(e, "Transaction rollback failed");
            } finally {
                releaseWriteLock();
                duringRollback = false;
                clearCurrentTxLocals();
            }
        }
    }

    private void clearCurrentTxLocals() {
        // Copied first, because remove changes txLocals while the loop runs.
        for (TransactionLocal<?> txLocal : Lists.newArrayList(txLocals.get(currentTransaction))) {
            txLocal.remove();
        }
    }

    @Override
    @NotNull
    public <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
        return new MemoryTransactionLocal<>(name);
    }

    public void refreshRevision() {
        rootTransaction.refreshRevision();
    }

    // A single value shared by every transaction. It is registered under the transaction current
    // at its first non-null set, and it is cleared when that transaction is rolled back while
    // current.
    private class MemoryTransactionLocal<T> implements TransactionLocal<T> {
        private String name;
        private T value;

        public MemoryTransactionLocal(@NotNull String name) {
            this.name = name;
        }

        @Override
        public T get() {
            RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("State requested. Holder: %s, current value: %s, current state map: %s", this, value, txLocals));
            }
            return value;
        }

        @Override
        public void set(T value) {
            RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
            if (value != null) {
                this.value = value;
                // containsValue checks every transaction, so once the local is registered, a set
                // made under another transaction does not register it again.
                if (!txLocals.containsValue(this)) {
                    txLocals.put(currentTransaction, this);
                }
            } else {
                // Setting null is the same as remove.
                remove();
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("State changed. Holder: %s, New value: %s, new state map: %s", this, value, txLocals));
            }
        }

        @Override
        public void remove() {
            value = null;
            // Unregisters only under the current transaction; a registration under another
            // transaction is left as it is.
            txLocals.remove(currentTransaction, this);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("State changed. Holder: %s, New value: %s, new state map: %s", this, value, txLocals));
            }
        }

        @Override
        public String toString() {
            return String.format("%s@%s '%s'", this.getClass().getSimpleName(), System.identityHashCode(this), name);
        }
    }
}
