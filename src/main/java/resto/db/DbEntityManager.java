/*
 * Routes entity save, update, merge, delete and lookup calls to a loader chosen by entity type,
 * and runs work inside Hibernate sessions through HibernateSession. Writable sessions get this
 * manager's interceptor, so Hibernate save, flush and delete callbacks go first to the registered
 * sync listeners, which may alter persisted state, and then to the inherited event multicaster. A
 * session opened without that interceptor counts as read-only, and every mutating call checks this
 * first. Transaction-completion callbacks are forwarded to listeners added with
 * addTxProgressListener. Period-related and data-loading methods are fixed: the period is
 * unbounded, and the loading hooks do nothing.
 */
package resto.db;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang3.NotImplementedException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.DefaultHibernateInterceptor;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.DbCachedEntityLoader;
import resto.db.loaders.DbEntityLoader;
import resto.db.loaders.DbPersistedEntityLoader;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationProvider;

public class DbEntityManager extends AbstractEntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Copy-on-write, so listeners can be added or removed while a Hibernate callback is iterating
     * the list.
     */
    private final List<SyncEntityToDbListener> syncEventListeners = new CopyOnWriteArrayList<>();
    private final SyncEntityToDbEventMulticaster syncEventMulitcaster = new SyncEntityToDbEventMulticaster();
    private final DbCachedEntityLoader cachedEntityLoader = new DbCachedEntityLoader();
    private final DbPersistedEntityLoader persistedEntityLoader;
    private final Listeners<Synchronization> txProgressListeners = Listeners.create(Synchronization.class);
    /**
     * One shared instance; read-only detection compares the current session's interceptor against
     * this exact object, so it must not be replaced.
     */
    private final DBEntityManagerHibernateInterceptor hibernateInterceptor = new DBEntityManagerHibernateInterceptor(false);

    public DbEntityManager() {
        persistedEntityLoader = new DbPersistedEntityLoader(this);
        // Registered first, so validation runs before any listener added later through
        // addDbListener.
        syncEventListeners.add(new EntityValidator());
    }

    public void addDbListener(SyncEntityToDbListener listenerSync) {
        syncEventListeners.add(listenerSync);
    }

    public void removeDbListener(SyncEntityToDbListener listenerSync) {
        boolean removed = syncEventListeners.remove(listenerSync);
        if (!removed) {
            // Unlike removeTxProgressListener, removing an unknown listener is treated as an error
            // rather than ignored.
            throw Exceptions.illegalState("Deleted listenerSync '%s' was not found!", listenerSync);
        }
    }

    @Override
    public void save(@NotNull CachedEntity entity) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("save(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        // PersistedEntity instances go to the persisted loader; every other CachedEntity goes to
        // the cached loader.
        getLoader(entity).save(entity);
    }

    protected void assertNotReadonly() {
        if (isCurrentTransactionReadonly()) {
            throw Exceptions.illegalState("Cannot modify data in read-only transaction");
        }
    }

    @Override
    protected boolean isCurrentTransactionReadonly() {
        // With no open session there is no transaction to be read-only, so writes are not blocked
        // here.
        if (!HibernateSession.isOpened()) {
            return false;
        }

        // runTransacted passes a null interceptor for read-only work, so a session is read-only
        // exactly when its interceptor is not this manager's.
        return !hibernateInterceptor.equals(HibernateSession.getInterceptor());
    }

    @Override
    public void initialize() {
        // The persisted loader is initialized inside its own transaction before the superclass
        // initializes, so superclass setup can rely on loaded data.
        runTransacted(persistedEntityLoader::initialize);
        super.initialize();
    }

    private <T extends CachedEntity> DbEntityLoader<CachedEntity> getLoader(T entity) {
        if (entity instanceof PersistedEntity) {
            return (DbEntityLoader) persistedEntityLoader;
        } else {
            return cachedEntityLoader;
        }
    }

    /**
     * Always returns the persisted loader whatever the class, so get and getAll never reach the
     * cached loader.
     */
    private <T extends CachedEntity> DbEntityLoader<T> getLoader(Class<T> cls) {
        return (DbEntityLoader) persistedEntityLoader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends CachedEntity> T get(@NotNull Class<T> cls, @NotNull Guid id) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("get for (cls=%s, id=%s)", cls, id));
        }
        T result = getLoader(cls).get(cls, id);
        if (LOG.isTraceEnabled()) {
            LOG.trace("get(" + result + ")");
        }
        return result;
    }

    // проверяет находится ли сущность в сессии
    @Override
    public boolean contains(@NotNull CachedEntity entity) {
        // PersistedEntity membership is answered by the loader; any other entity is looked up in
        // the current Hibernate session.
        if (entity instanceof PersistedEntity) {
            return persistedEntityLoader.contains((PersistedEntity) entity);
        }
        return HibernateSession.get().contains(entity);
    }

    public void flushToListeners() {
        HibernateSession.flush();
    }

    @Override
    public void updating(@NotNull CachedEntity entity) {
        // Entities outside the session are skipped silently: no read-only check and no event.
        if (!contains(entity)) {
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("updating(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        // Only notifies listeners; the actual write happens later through update or a Hibernate
        // flush.
        eventMulticaster.onUpdating(entity);
    }

    @Override
    public void update(@NotNull CachedEntity entity) {
        if (!contains(entity)) {
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("update(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        // Same contains guard as updating, so updating an entity not in the session is a no-op.
        getLoader(entity).update(entity);
    }

    public CachedEntity merge(@NotNull CachedEntity entity) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("merge(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        // Returns the loader's result, which may be a different instance from the argument.
        return getLoader(entity).updateOrMerge(entity);
    }

    @Override
    public void delete(@NotNull CachedEntity entity) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("delete(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        getLoader(entity).delete(entity);
    }

    public synchronized <T extends PersistedEntity>
    List<T> getAllCopy(@NotNull Class<T> cls) {
        // Copies into a new list so callers can iterate or modify it without touching the loader's
        // collection.
        return Lists.newArrayList(getAll(cls));
    }

    @NotNull
    public synchronized <T extends PersistedEntity> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
        List<T> r = new ArrayList<>();

        for (T entity : getAll(cls)) {
            // Soft-deleted entities are filtered out here; getAll and getAllCopy still include
            // them.
            if (!entity.isDeleted()) {
                r.add(entity);
            }
        }

        return r;
    }

    @Override
    public <T extends CachedEntity> Collection<T> getAll(@NotNull Class<T> cls) {
        return getLoader(cls).getAll(cls);
    }

    public <T> T callTransacted(@NotNull Callable<T> transactionWorker, boolean readonly, boolean lazyResult) {
        // The FutureTask runs synchronously inside the session; it captures the worker's result or
        // exception, which then surfaces from task.get() instead of from the exec call.
        FutureTask<T> task = new FutureTask<>(transactionWorker);
        runTransacted(task, readonly, lazyResult);
        try {
            return task.get();
        } catch (Exception e) {
            // Exceptions from get(), including ExecutionException wrapping the worker's failure,
            // are rethrown through RestoException.
            throw RestoException.rethrow(e);
        }
    }

    public void runTransacted(@NotNull Runnable transactionWorker, boolean readonly, boolean lazyResult) {

        // Only outermost work, started with no session open, resolves terminal session references
        // first; nested calls run the worker as given.
        Runnable worker = isInsideTransaction()
                ? transactionWorker
                : () -> {
                    RestoServiceLocator.get(TerminalSessionReferencesResolver.class).resolveCurrentSessionReferences();
                    transactionWorker.run();
                };

        // Joins an already open session instead of starting a new one, so nested runTransacted
        // calls share the outer transaction.
        boolean requiresNewSession = !HibernateSession.isOpened();

        HibernateSession.exec(worker, requiresNewSession, readonly, lazyResult, readonly ? null : hibernateInterceptor);
    }

    @Override
    public void runWithNewTransaction(boolean readonly, @NotNull Runnable transactionWorker) {
        // Fails rather than nesting, because runTransacted would silently join the open session.
        if (HibernateSession.isOpened()) {
            throw Exceptions.illegalState("Cannot run with new transaction: transaction is already opened");
        }
        runTransacted(readonly, transactionWorker);
    }

    @Override
    public void runTransacted(boolean readonly, @NotNull Runnable transactionWorker) {
        runTransacted(transactionWorker, readonly, false);
    }

    public void addTxProgressListener(Synchronization listener) {
        txProgressListeners.add(listener);
    }

    public void removeTxProgressListener(Synchronization listener) {
        txProgressListeners.remove(listener);
    }

    public boolean isInPeriod(@NotNull Date timestamp) {
        // Always true, matching getPeriodStartDate and getCurrentPeriod: no period restriction
        // applies.
        return true;
    }

    @Override
    @NotNull
    public Date getPeriodStartDate() {
        return DateUtils.MIN_DATE;
    }

    public void putNonCachedEntities(@NotNull Map<Guid, CachedEntity> nonCachedEntities) {
        // nothing to do here
    }

    public void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> nonCachedEntities) {

    }

    public int loadData() {
        return 0;
    }

    public void finishLoadData() {

    }

    public void validateAllEntities() {

    }

    public boolean isEntitiesLoaded() {
        // Reflects the persisted loader's state; setEntitiesLoaded ignores its argument and cannot
        // change this.
        return persistedEntityLoader.isInitialized();
    }

    public void setEntitiesLoaded(boolean entitiesLoaded) {

    }

    public void initPeriodStartDate() {

    }

    public boolean delete(@NotNull CachedEntity entity, boolean ifExists) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("delete(" + Entity.defaultToString(entity) + ", " + ifExists + ")");
        }
        // Passes the runtime class and id to the inherited overload, which decides what ifExists
        // does.
        return delete(entity.getClass(), entity.getId(), ifExists);
    }

    public void assertDateInPeriod(@NotNull Date date) {

    }

    public IntervalCriteria<Date> getCurrentPeriod(boolean includePeriodStart) {
        return IntervalCriteria.all();
    }

    public void commitCurrentTransaction() {
        HibernateSession.commit();
    }

    public void rollbackCurrentTransaction() {
        HibernateSession.rollback();
    }

    @SuppressWarnings("NullableProblems")
    @NotNull
    public <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
        // The name argument is not used; each call creates an independent store.
        return new DbTransactionLocal<>();
    }

    public boolean isInsideTransaction() {
        return HibernateSession.isOpened();
    }

    public boolean isInsideReadonlyTransaction() {
        // Always throws; use isCurrentTransactionReadonly for read-only detection.
        throw new NotImplementedException("Read-only transactions are not implemented");
    }

    public void clearPendingFlush() {
        // nothing to do
    }

    @SuppressWarnings("unchecked")
    public <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("mergeSaveOrUpdate(" + Entity.defaultToString(entity) + ")");
        }
        assertNotReadonly();

        // References are resolved before the loader sees the entity.
        EntityUtil.resolveReferences(entity);
        return (T) getLoader(entity).mergeSaveOrUpdate(entity);
    }

    private static class DbTransactionLocal<T> implements TransactionLocal<T> {

        /**
         * Weak keys let an entry disappear once its Session is garbage collected; Guava compares
         * weak keys by identity, so each session object gets its own value.
         */
        private final ConcurrentMap<Session, T> values =
                new MapMaker().weakKeys().makeMap();

        public T get() {
            return values.get(HibernateSession.get());
        }

        public void set(T value) {
            // ConcurrentMap rejects null values, so setting null is turned into a removal.
            if (value == null) {
                remove();
            } else {
                values.put(HibernateSession.get(), value);
            }
        }

        public void remove() {
            values.remove(HibernateSession.get());
        }
    }

    private class DBEntityManagerHibernateInterceptor extends DefaultHibernateInterceptor {
        public DBEntityManagerHibernateInterceptor(boolean readOnly) {
            super(readOnly);
        }

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Sync listeners run before the created event; a true result tells Hibernate the state
            // array was changed and must be re-read.
            final boolean wasStateModified = syncEventMulitcaster.onSave(entity, id, state, propertyNames, types);

            CachedEntity cachedEntity = resolveCachedEntity(entity);
            if (cachedEntity != null) {
                eventMulticaster.onCreated(cachedEntity);
            }

            return wasStateModified;
        }

        @Override
        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            final boolean wasStateModified = syncEventMulitcaster.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);

            CachedEntity cachedEntity = resolveCachedEntity(entity);
            if (cachedEntity != null) {
                // Fires only when the entity resolves to a CachedEntity; other flushed objects
                // still reach the sync listeners.
                eventMulticaster.onUpdated(cachedEntity);
            }

            return wasStateModified;
        }

        @Override
        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Unlike save and flush, sync listeners see deletes only for CachedEntity instances,
            // never for records.
            if (entity instanceof CachedEntity) {
                syncEventMulitcaster.onDelete(entity, id, state, propertyNames, types);
            }

            CachedEntity cachedEntity = resolveCachedEntity(entity);
            if (cachedEntity != null) {
                eventMulticaster.onDeleted(cachedEntity);
            }
        }

        @Override
        public void beforeTransactionCompletion(Transaction tx) {
            txProgressListeners.getMulticaster().beforeCompletion();
        }

        @Override
        public void afterTransactionCompletion(Transaction tx) {
            // Hibernate's status is mapped to JTA values: COMMITTED becomes STATUS_COMMITTED, and
            // every other status, including rollback, becomes STATUS_UNKNOWN.
            int status = tx.getStatus() == TransactionStatus.COMMITTED
                    ? Status.STATUS_COMMITTED
                    : Status.STATUS_UNKNOWN;
            txProgressListeners.getMulticaster().afterCompletion(status);
        }

        @Nullable
        private CachedEntity resolveCachedEntity(Object entity) {
            if (entity instanceof CachedEntity) {
                return (CachedEntity) entity;
            }

            if (entity instanceof EntityRecord) {
                EntityRecord record = (EntityRecord) entity;

                // An EntityRecord is mapped back to its entity via the loader's transaction-local
                // lookup by record id.
                PersistedEntity persistedEntity = persistedEntityLoader.getTxLocal(record.getId());
                if (persistedEntity == null) {
                    LOG.warn.format("Persisted entity %s not found in context, possible that this EntityRecord was created directly, for example from UpgradeScript", record);
                }
                // May return null after the warning, in which case the caller fires no event for
                // this record.
                return persistedEntity;
            }

            return null;
        }
    }

    private class SyncEntityToDbEventMulticaster implements SyncEntityToDbListener {

        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Every listener is called even after one reports a change, so each one sees every
            // event; the result is true if any listener changed state.
            boolean wasModified = false;
            for (SyncEntityToDbListener listener : syncEventListeners) {
                if (listener.onSave(entity, id, state, propertyNames, types))
                    wasModified = true;
            }
            return wasModified;
        }

        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            boolean wasModified = false;
            for (SyncEntityToDbListener listener : syncEventListeners) {
                if (listener.onFlushDirty(entity, id, currentState, previousState, propertyNames, types))
                    wasModified = true;
            }
            return wasModified;
        }

        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            for (SyncEntityToDbListener listener : syncEventListeners) {
                listener.onDelete(entity, id, state, propertyNames, types);
            }
        }
    }

    private static class EntityValidator implements SyncEntityToDbListener {

        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Validation failures propagate out of the Hibernate callback; false is returned
            // because the state array is never modified.
            RestoServiceLocator.get(ValidationProvider.class).validate(entity);
            return false;
        }

        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            RestoServiceLocator.get(ValidationProvider.class).validate(entity);
            return false;
        }

        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // nothing to do here
        }
    }
}
