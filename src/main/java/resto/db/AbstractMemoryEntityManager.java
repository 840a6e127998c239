/*
 * Keeps cached entities in memory and adds executor-context checks, period-start date handling,
 * index and listener registration and merge logic on top of the base entity manager. Mutating
 * calls such as delete, merge, getOrCreateSingleton and acquireWriteLock first assert that the
 * calling thread is inside the RestoExecutor context. Reads made from outside that context take
 * the shared read lock instead. Each indexed view gets two listeners: one for changes, registered
 * with both the normal and the rollback multicasters, and one for loading, which bulk-adds every
 * already cached entity of its class. Subclasses supply storage lookups and commit listeners.
 */
package resto.db;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.revisions.RevisionManager;
import resto.index.IndexUpdaterListener;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.NonCachedEntitiesDbAccessContext;
import resto.utils.DateUtils;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * AbstractMemoryEntityManager is the base class for in-memory AEM
 *
 */
public abstract class AbstractMemoryEntityManager extends AbstractEntityManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Cached entities keyed by id, left to subclasses to fill and read.
     */
    protected final Map<Guid, CachedEntity> entities = new HashMap<>();
    /**
     * Volatile so that readers outside the executor context see the latest value;
     * setPeriodStartDate stores a copy rather than the caller's Date.
     */
    @NotNull
    protected volatile Date periodStartDate;

    /**
     * Holds the listeners that must also hear about rolled-back changes, so that views such as
     * indexes can be brought back in step after a rollback.
     */
    protected final EventMulticaster rollbackEventMulticaster = new EventMulticaster();

    private final RevisionManager revisionManager;

    /**
     * Separates writers, which are always inside the executor context, from readers outside it;
     * readers inside the context skip it entirely.
     */
    private final ReentrantReadWriteLock readWriteOperationLock = new ReentrantReadWriteLock();

    protected AbstractMemoryEntityManager(RevisionManager revisionManager) {
        this.revisionManager = revisionManager;
    }

    public abstract void addBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> beforeTransactionCommitListener);

    public abstract void removeBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> beforeTransactionCommitListener);

    /**
     * Registers the view twice. The change listener keeps it current on later saves and deletes,
     * and is also replayed on rollback. The load listener fills it with whatever is already cached
     * for cls when entity loading fires.
     */
    public <T extends CachedEntity> void addIndexedView(Class<? extends T> cls, IndexedView<T, ?, ?> indexedView) {
        //noinspection unchecked
        addListenerWithRollbacks(cls, (ObjectEventListener) new IndexUpdaterListener(indexedView));
        addEntityLoadListener(new IndexLoadListener<>(cls, indexedView));
    }

    public <T extends CachedEntity> void addListenerWithRollbacks(Class<? extends T> cls, ObjectEventListener<T> listener) {
        addListener(cls, listener);
        rollbackEventMulticaster.addListener(cls, listener);
    }

    public <T extends CachedEntity> void removeIndexedView(Class<? extends T> cls, IndexedView<T, ?, ?> indexedView) {
        //noinspection unchecked
        ObjectEventListener listener = new IndexUpdaterListener(indexedView);
        //noinspection unchecked
        removeListener(cls, listener);
        //noinspection unchecked
        rollbackEventMulticaster.removeListener(cls, listener);
    }

    /**
     * Handed to addEntityLoadListener; on each run it takes the current cached set for cls and
     * pushes it into the view in a single addAll.
     */
    private class IndexLoadListener<T extends CachedEntity> implements Runnable {
        private final Class<? extends T> cls;
        private final IndexedView<T, ?, ?> indexedView;

        public IndexLoadListener(Class<? extends T> cls, IndexedView<T, ?, ?> indexedView) {
            this.cls = cls;
            this.indexedView = indexedView;
        }

        public void run() {
            Collection<? extends T> allCached = getAllCached(cls);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Adding %d entities of %s to %s", allCached.size(), cls.getSimpleName(), indexedView.getName()));
            }
            //noinspection unchecked
            indexedView.addAll(allCached);
        }
    }

    /**
     * Returns false only when ifExists is true and no entity with that id is found; in every other
     * case it deletes and returns true.
     */
    public boolean delete(@NotNull CachedEntity entity, boolean ifExists) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        if (ifExists && !contains(entity.getId())) {
            return false;
        }
        delete(entity);
        return true;
    }

    @Override
    public boolean delete(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid entityId, boolean ifExists) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        return super.delete(entityClass, entityId, ifExists);
    }


    /**
     * Looks up by id alone and then checks the result against cls. The non-cached provider is
     * consulted only when nothing was found, the thread is inside NonCachedEntitiesDbAccessContext
     * and the preload property is on; otherwise a miss returns null.
     */
    @Override
    @Nullable
    public <T extends CachedEntity> T get(@NotNull Class<T> cls, @NotNull Guid id) {
        T result = ReflectionUtil.checkedCast(cls, get(id));

        if (result == null && NonCachedEntitiesDbAccessContext.isInsideContext()
                && RestoServiceLocator.get(RestoCoreProperties.class).isAemNonCachedEntitiesPreloadEnabled()) {
            // entity is not found, load it from DB
            //noinspection unchecked
            result = (T) RestoServiceLocator.get(NonCachedEntitiesProvider.class).get(cls, id);
        }

        return result;
    }

    @Override
    @NotNull
    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(@NotNull Date periodStartDate) {
        // Copying the value means that later changes to the caller's Date cannot move the period
        // start.
        this.periodStartDate = new Date(periodStartDate.getTime());
    }


    /**
     * Throws only when the date is strictly before the period start, so a date equal to the start
     * passes. The detail exception uses the period type "server" and no entity info.
     */
    public void assertDateInPeriod(@NotNull Date date) throws DateBeforePeriodStartException {
        if (!isInPeriod(date)) {
            throw new DateBeforePeriodStartException("server", periodStartDate, date, null, RestoServerErrors.DateBeforePeriodStart,
                    LocalizationUtil.getMessage(RestoServerErrors.DateBeforePeriodStart, date, periodStartDate),
                    DateBeforePeriodStartException.newDetailsException("server", periodStartDate, date, null));
        }
    }

    public boolean isInPeriod(@NotNull Date date) {
        return DateUtils.isAfterOrEqual(date, getPeriodStartDate());
    }

    /**
     * For example, with the period starting at midnight, true accepts midnight itself, while false
     * accepts only instants after it.
     */
    public IntervalCriteria<Date> getCurrentPeriod(boolean includePeriodStart) {
        return includePeriodStart ? IntervalCriteria.greaterOrEqualsThan(getPeriodStartDate()) : IntervalCriteria.greaterThan(getPeriodStartDate());
    }

    @NotNull
    public <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
        // The value is one plain field shared by every caller of the returned object, and the name
        // argument is not used. get and set assert the executor context; remove does not.
        return new TransactionLocal<T>() {
            private T value;

            public T get() {
                RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
                return value;
            }

            public void set(T value) {
                RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
                this.value = value;
            }

            public void remove() {
                value = null;
            }
        };
    }

    public boolean isInsideTransaction() {
        return RestoServiceLocator.get(RestoExecutor.class).isInsideContext();
    }

    public boolean isInsideReadonlyTransaction() {
        return RestoServiceLocator.get(RestoExecutor.class).isInsideReadonlyContext();
    }

    /**
     * Copies without taking the read lock, unlike getAllNotDeletedCopy.
     */
    public <T extends PersistedEntity> List<T> getAllCopy(@NotNull Class<T> cls) {
        return Lists.newArrayList(getAll(cls));
    }

    @NotNull
    public <T extends PersistedEntity> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
        List<T> r = new ArrayList<>();
        // acquireReadLock locks only outside the executor context, so this filtering cannot
        // interleave with a transaction that holds the write lock.
        acquireReadLock();
        try {
            for (T entity : getAll(cls)) {
                if (!entity.isDeleted()) {
                    r.add(entity);
                }
            }
        } finally {
            releaseReadLock();
        }
        return r;
    }

    public abstract <T extends CachedEntity> Collection<T> getAllCached(Class<T> cls);

    @Nullable
    public abstract <T extends CachedEntity> T getOrLoadCachedEntity(@NotNull Class<T> cls, @NotNull Guid entityId);

    public abstract <T extends CachedEntity> void putCachedEntity(@NotNull T entity);

    public abstract CachedEntity get(Guid id);

    @Override
    public <T extends PersistedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<T> factory) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        return super.getOrCreateSingleton(cls, factory);
    }

    @Override
    protected boolean isCurrentTransactionReadonly() {
        return false;
    }

    public boolean contains(Guid guid) {
        return get(guid) != null;
    }

    /**
     * When nothing with the same data class and id exists, a deep clone is saved, so the caller's
     * object stays detached. Otherwise the caller's state is copied onto the stored instance.
     * Either way the stored instance is returned.
     */
    public <S extends CachedEntity> S merge(@NotNull S entity) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        S original = get(TypesUtil.getDataClass(entity), entity.getId());
        if (original == null) {
            original = EntityUtil.deepClone(entity);
            save(original);
        } else {
            merge(entity, original);
        }
        return original;
    }

    /**
     * Unlike merge, references are resolved first, and a new entity is saved as the very object
     * passed in, so the caller's instance becomes the stored one.
     */
    public <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        EntityUtil.resolveReferences(entity);
        T original = get(TypesUtil.getDataClass(entity), entity.getId());
        if (original == null) {
            save(entity);
            return entity;
        } else {
            merge(entity, original);
            return original;
        }
    }

    /**
     * Passing the same instance skips copying but still calls update. Different runtime classes
     * throw. updating is called before the state is overwritten, and the revision is put back
     * after the deep clone.
     */
    private <S extends CachedEntity> void merge(@NotNull S entity, @NotNull S original) {
        if (original != entity) {
            Class<? extends CachedEntity> entityClass = entity.getClass();
            if (original.getClass() != entityClass) {
                throw RestoException.format("Cannot merge entities of different classes: %s and %s", original.getClass(), entityClass);
            }
            updating(original);
            // Save revision because deep clone copies it
            int revision = original.getRevision();
            EntityUtil.deepClone(entity, original);
            original.setRevision(revision);
        }
        update(original);
    }

    @Override
    public boolean contains(@NotNull CachedEntity entity) {
        return get(entity.getClass(), entity.getId()) == entity;
    }

    // For in memory AEM implementation nothing need to be flushed
    public void flushToListeners() {
    }

    @Override
    public void runWithNewTransaction(boolean readonly, @NotNull Runnable transactionWorker) {
        // Runs through runTransacted with the given readonly flag; no separate transaction
        // mechanism is used here.
        runTransacted(readonly, transactionWorker);
    }

    public RevisionManager getRevisionManager() {
        return revisionManager;
    }

    /**
     * Lock and unlock both test the context, so the caller must be in the same context state at
     * release as at acquire. Otherwise the read lock is either left held or unlocked without
     * having been locked.
     */
    void acquireReadLock() {
        if (!RestoServiceLocator.get(RestoExecutor.class).isInsideContext()) {
            readWriteOperationLock.readLock().lock();
        }
    }

    void releaseReadLock() {
        if (!RestoServiceLocator.get(RestoExecutor.class).isInsideContext()) {
            readWriteOperationLock.readLock().unlock();
        }
    }

    /**
     * Allowed only inside the executor context; the reentrant lock lets the same thread take the
     * write lock again.
     */
    void acquireWriteLock() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        readWriteOperationLock.writeLock().lock();
    }

    void releaseWriteLock() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        readWriteOperationLock.writeLock().unlock();
    }

}
