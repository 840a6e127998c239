/*
 * Keeps an in-memory set of reference entities and supports only part of the EntityManager
 * contract; most other operations throw UnsupportedOperationException. loadData opens a Hibernate
 * session, runs each whitelisted persisted loader, and indexes every loaded entity both by id and
 * by its loader's data class; get, getAll and getSingleton then read from those two maps. save
 * sends a UserEvent straight to the database and adds a Terminal to the in-memory maps. Every
 * stateful call is confined to the thread that constructed the instance, and callers are expected
 * to run loadData before finishLoadData and before reading the period start date.
 */
package resto.db;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.hibernate.Interceptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.store.MeasureUnit;
import resto.back.store.NutritionComponent;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.config.Conception;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.type.ReferenceEntityType;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.devices.Terminal;
import resto.event.UserEvent;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.payment.PaymentType;
import resto.incentive.IncentiveProgram;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Урезанный {@link EntityManager}.
 * <p>
 * Реализует только часть функций.
 */
public class DbShrinkEntityManager implements EntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // executorThread is used to tell if operation is invoked inside or outside entity manager thread
    private Thread executorThread = Thread.currentThread();

    /**
     * Whitelist for getPersistedEntityLoaders: a loader is kept only when its data class equals
     * one of these classes, since List.contains uses equals, so a subclass of a listed class does
     * not match.
     */
    private static final List<Class<? extends PersistedEntity>> PERSISTED_CLASSES = Lists.newArrayList(
            NutritionComponent.class,
            Terminal.class,
            User.class,
            CafeSetup.class,
            PaymentType.class,
            Product.class,
            ProductSize.class,
            MeasureUnit.class,
            Store.class,
            Account.class,
            CashFlowCategory.class,
            PenaltyOrBonusType.class,
            Conception.class,
            ServerInstance.class,
            ServerNode.class,
            CorporatedEntity.class,
            IncentiveProgram.class);

    /**
     * Id index; saveToMemory and addAllOnLoad always fill it together with entitiesByClass, and a
     * later put with the same Guid replaces the earlier entry here.
     */
    private final Map<Guid, CachedEntity> entities = new HashMap<>();

    // loaded entities grouped by the data class of their loader
    private final Multimap<Class<? extends CachedEntity>, CachedEntity> entitiesByClass = LinkedHashMultimap.create();
    /**
     * Assigned by initPeriodStartDate during loadData and null until then.
     */
    protected @NotNull Date periodStartDate = null;
    private AsyncEntityManagerUtil asyncEntityManagerUtil;

    /**
     * The executorThread field is initialised as part of construction, so the thread that creates
     * this manager becomes the only thread allowed through assertWithinExecutorThread.
     */
    public DbShrinkEntityManager(AsyncEntityManagerUtil asyncEntityManagerUtil) {
        this.asyncEntityManagerUtil = asyncEntityManagerUtil;
    }

    // ----------------------    Получение сущностей    -----------------------

    @Override
    @SuppressWarnings("ConstantConditions")
    public @Nullable <T extends CachedEntity> T get(@NotNull Class<T> cls, @NotNull Guid id) {
        // Lookup is by id alone through get(Guid); the class argument is applied only afterwards,
        // by passing the found entity, or null when the id is absent, to
        // ReflectionUtil.checkedCast.
        return ReflectionUtil.checkedCast(cls, get(id));
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public @NotNull <T extends CachedEntity> T getStrict(@NotNull Class<T> cls, @NotNull Guid id) {
        final T t = get(cls, id);
        // A missing id becomes a RestoException naming the class's simple name and the id, so
        // callers never receive null from this method.
        if (t == null) {
            throw RestoException.format("Cannot find entity of class %s with id %s", cls.getSimpleName(), id);
        }
        return t;
    }

    @Override
    public void updating(@NotNull CachedEntity entity) {
        // Only the calling thread is checked; no entity state is recorded here or in update.
        assertWithinExecutorThread();
    }

    @Override
    public void update(@NotNull CachedEntity entity) {
        assertWithinExecutorThread();
    }

    @Override
    public void save(@NotNull CachedEntity entity) {
        assertWithinExecutorThread();
        // Dispatch compares the exact runtime class with equals, so a subclass of UserEvent or
        // Terminal falls through to the else branch and throws.
        if (UserEvent.class.equals(entity.getClass())) {
            saveToDatabase(entity);
        } else if (Terminal.class.equals(entity.getClass())) {
            saveToMemory(entity);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private static void saveToDatabase(@NotNull CachedEntity entity) {
        // Each call runs in its own HibernateSession.exec; the entity is not added to the
        // in-memory maps, so a saved UserEvent is not returned by get or getAll.
        HibernateSession.exec(() -> HibernateSession.get().save(entity));
    }

    private void saveToMemory(@NotNull CachedEntity entity) {
        //noinspection unchecked
        final CachedEntityLoader loader = AllEntityLoaders.getEntityLoader((Class<? extends CachedEntity>) entity.getClass());
        // Only entities that their loader reports as cached in memory may be stored; anything else
        // throws.
        if (!loader.isCachedInMemory(entity)) {
            throw new UnsupportedOperationException();
        }

        // add entity to both maps
        //noinspection unchecked
        final Class<? extends CachedEntity> rootClass = loader.getDataClass();
        // The class key is the loader's data class rather than the entity's own class, the same
        // key addAllOnLoad uses, so getAll looks this entity up in the same bucket as loaded ones.
        entities.put(entity.getId(), entity);
        entitiesByClass.put(rootClass, entity);
    }

    @Override
    public void delete(@NotNull CachedEntity entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(@NotNull CachedEntity entity, boolean ifExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid entityId, boolean ifExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteAll(@NotNull Iterable<? extends CachedEntity> entitiesToDelete) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(@NotNull CachedEntity entity) {
        // Compares by identity, so this is true only when the very object passed in is stored
        // under its id; a separate instance with the same id gives false.
        return get(entity.getClass(), entity.getId()) == entity;
    }

    @Override
    public void flushToListeners() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <S extends CachedEntity> S merge(@NotNull S entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CachedEntity> Collection<T> getAll(@NotNull Class<T> cls) {
        assertWithinExecutorThread();

        final ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        // The registry maps the requested class to the root class that groups it; a null result
        // means the class is not registered and the loader scan below is used instead.
        final Class<? extends CachedEntity> rootClass = classesRegistry.getRootClass(cls);
        if (rootClass != null) {
            final Collection<CachedEntity> rootEntities = entitiesByClass.get(rootClass);
            if (rootClass == cls) {
                // A fresh list is returned, so callers cannot change the multimap's live view of
                // the bucket.
                return (Collection<T>) new ArrayList<>(rootEntities);  // Quick path
            }
            final ArrayList<CachedEntity> result = new ArrayList<>();
            for (CachedEntity entity : rootEntities) {
                // Requesting a subclass of a root class filters the root bucket: with root R
                // holding instances of A and B, getAll(A) keeps only the A instances.
                if (cls.isAssignableFrom(entity.getClass())) {
                    result.add(entity);
                }
            }
            return (Collection<T>) result;
        }
        // Else class is not registered
        final ArrayList<CachedEntity> result = new ArrayList<>();
        // An unregistered class, for example a common supertype, collects the whole bucket of
        // every whitelisted loader whose data class is assignable to it.
        for (CachedEntityLoader<?> loader : getPersistedEntityLoaders()) {
            final Class<? extends CachedEntity> baseClass = loader.getDataClass();
            if (cls.isAssignableFrom(baseClass)) {
                result.addAll(entitiesByClass.get(baseClass));
            }
        }
        return (Collection<T>) result;
    }

    @Override
    public <T extends PersistedEntity> List<T> getAllCopy(@NotNull Class<T> cls) {
        assertWithinExecutorThread();
        // getAll already builds a new collection; copying it again here produces the List type the
        // signature requires.
        return Lists.newArrayList(getAll(cls));
    }

    @Override
    public @NotNull <T extends PersistedEntity> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull <T extends CachedEntity> T getSingleton(@NotNull Class<T> cls) {
        final Collection<T> all = getAll(cls);
        // Exactly one entity is required; with none the error says it cannot be found, and with
        // two or more it reports the count and lists them.
        if (all.size() == 1) {
            return all.iterator().next();
        }
        if (all.isEmpty()) {
            throw RestoException.format("Cannot find entity of class %s", cls.getSimpleName());
        }
        throw RestoException.format("Too many entities of class %s: %d: %s", cls.getSimpleName(), all.size(), all);
    }

    @Override
    public <T extends PersistedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<T> factory) {
        throw new UnsupportedOperationException();
    }

    // --------------------   Транзакции   -----------------------

    @Override
    public void runTransacted(@NotNull Runnable transactionWorker) {
        assertWithinExecutorThread();
        // The worker runs directly on the current thread; no transaction or Hibernate session is
        // opened, and an unchecked exception propagates unchanged.
        transactionWorker.run();
    }

    @Override
    public <T> T callTransacted(@NotNull Callable<T> transactionWorker) {
        assertWithinExecutorThread();
        try {
            return transactionWorker.call();
        } catch (Exception e) {
            // Checked exceptions from the Callable are rethrown through RestoException.rethrow
            // because the method declares none.
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void runWithNewTransaction(@NotNull Runnable transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void runTransactedReadonly(@NotNull Runnable transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T callTransactedReadonly(@NotNull Callable<T> transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void runWithNewReadonlyTransaction(@NotNull Runnable transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void runTransacted(boolean readonly, @NotNull Runnable transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T callTransacted(boolean readonly, @NotNull Callable<T> transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void runWithNewTransaction(boolean readonly, @NotNull Runnable transactionWorker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commitCurrentTransaction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rollbackCurrentTransaction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInsideTransaction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInsideReadonlyTransaction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends CachedEntity> void addListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends CachedEntity> void removeListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInPeriod(@NotNull Date timestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull Date getPeriodStartDate() {
        assertWithinExecutorThread();

        // A copy is returned, so callers cannot modify the stored period start.
        return DateUtils.copyDate(periodStartDate);
    }

    public Date fixDate(Date date) {
        throw new UnsupportedOperationException();
    }

    public void initPeriodStartDate() {
        assertWithinExecutorThread();
        // The value comes from asyncEntityManagerUtil and is logged in DATETIME_FORMAT.
        periodStartDate = asyncEntityManagerUtil.calcPeriodStartDate(0);
        LOG.info("Server period start date: " + DateUtils.DATETIME_FORMAT.format(periodStartDate));
    }

    public @NotNull
    Date getClientPeriodStartDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void assertDateInPeriod(@NotNull Date date) throws RestoException {
        throw new UnsupportedOperationException();
    }

    public IntervalCriteria<Date> getCurrentPeriod(boolean includePeriodStart) {
        throw new UnsupportedOperationException();
    }

    public void addEntityLoadListener(@NotNull Runnable listener) {
        throw new UnsupportedOperationException();
    }

    public void removeEntityLoadListener(@NotNull Runnable listener) {
        throw new UnsupportedOperationException();
    }

    public void putNonCachedEntities(@NotNull Map<Guid, CachedEntity> nonCachedEntities) {
        throw new UnsupportedOperationException();
    }

    public void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> nonCachedEntities) {
        throw new UnsupportedOperationException();
    }

    // ---------------------------------    Загрузка справочной информации    --------------------------------

    /**
     * Первоначально загрузить данные из базы данных.
     *
     * @return Глобальную ревизию.
     */
    @Override
    public int loadData() {
        assertWithinExecutorThread();
        // This is set before any loader runs, so every reference resolved during loading follows
        // the strict-validation property.
        ReferenceEntityType.setThrowOnNotFound(RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfReferences());

        final Collection<CachedEntity> forcedEntities = new ArrayList<>();
        // The interceptor gets this::get, so lookups made while loading see entities already added
        // by earlier loaders; the load callback does nothing.
        Interceptor loadAllInterceptor = new LoadAllHibernateInterceptor(this::get, entity -> {}, forcedEntities);
        // This session stays open for all loaders and the shrink-date check, and the finally block
        // below closes it.
        HibernateSession.openUnchecked(loadAllInterceptor, true);

        final UpdatableConversionContext ucc = UpdatableConversionContext.newInstance(this);
        int globalRevision = 0;
        try {
            // The global revision is read before loading and is the method's return value; it
            // stays 0 only when an exception escapes, and then nothing is returned.
            globalRevision = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();
            // Load all persisted entities.
            for (PersistedEntityLoader<?> loader : getPersistedEntityLoaders()) {
                // Checked before each loader, so a stop of the runtime aborts loading between
                // loaders, not in the middle of one.
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();
                // A null date interval is passed to every loader together with the shared
                // conversion context.
                addAllOnLoad(loader, null, ucc);
            }
            // The period start must be computed here, after loading and while the session is still
            // open, because checkLastDbShrinkDate uses both it and the session's JDBC connection.
            initPeriodStartDate();
            asyncEntityManagerUtil.checkLastDbShrinkDate(HibernateSession.getJDBCConnection(), periodStartDate);
        } finally {
            // The session is closed even on failure; entities loaded before an exception stay in
            // the maps.
            HibernateSession.close();
        }
        return globalRevision;
    }

    @SuppressWarnings("unchecked")
    private <T extends CachedEntity> void addAllOnLoad(CachedEntityLoader<T> loader, @Nullable DateInterval dateInterval,
                                                       UpdatableConversionContext ucc) {
        assertWithinExecutorThread();

        Collection<T> loadedEntities;
        try {
            loadedEntities = loader.loadAll(dateInterval, ucc);
            // Clearing after each loader empties the Hibernate session cache, so it does not grow
            // across loaders, while the entities remain in this manager's own maps.
            HibernateSession.get().clear();
        } catch (Exception e) {
            // Any loader failure is wrapped with the loader's data class for context, and nothing
            // from that loader is added.
            throw RestoException.wrap(e).format("Cannot load entities of %s", loader.getDataClass());
        }
        for (T entity : loadedEntities) {
            // Entities are keyed by the loader's data class, not their own runtime class; this is
            // the root-class grouping that getAll relies on.
            final Class<? extends T> rootClass = loader.getDataClass();
            entities.put(entity.getId(), entity);
            entitiesByClass.put(rootClass, entity);
        }
    }

    public @Nullable CachedEntity get(Guid id) {
        assertWithinExecutorThread();
        // A single map lookup that returns null for an unknown id.
        return this.entities.get(id);
    }

    /**
     * Meant to run after loadData; it walks the same whitelisted loaders in the same order and,
     * unlike most methods, does not check the calling thread.
     */
    public void finishLoadData() {
        for (CachedEntityLoader<?> loader : getPersistedEntityLoaders()) {
            loader.onLoadingFinished();
        }
    }

    public boolean isEntitiesLoaded() {
        throw new UnsupportedOperationException();
    }

    public void setEntitiesLoaded(boolean entitiesLoaded) {
        throw new UnsupportedOperationException();
    }

    public void validateAllEntities() {
        throw new UnsupportedOperationException();
    }

    public void clearPendingFlush() {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the order given by AllEntityLoaders, which also sets the loading order in loadData.
     */
    private static List<? extends PersistedEntityLoader<?>> getPersistedEntityLoaders() {
        return AllEntityLoaders.getPersistedEntityLoaders().stream()
                .filter(loader -> PERSISTED_CLASSES.contains(loader.getDataClass()))
                .collect(Collectors.toList());
    }

    private void assertWithinExecutorThread() throws IllegalStateException {
        // Compares against the thread captured at construction and throws IllegalStateException
        // naming both the executor thread and the current thread.
        if (Thread.currentThread() != executorThread) {
            throw Exceptions.illegalState("Operation is allowed only within the executor thread %s. Current thread: %s",
                    executorThread, Thread.currentThread());
        }
    }

}
