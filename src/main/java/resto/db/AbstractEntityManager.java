/*
 * Shared base for entity managers that builds lookup, delete, transaction and event helpers on top
 * of get, getAll, save, delete, getPeriodStartDate and the two-argument transaction methods, which
 * this class does not define. Transaction overloads without a readonly flag take it from
 * isCurrentTransactionReadonly, so nested work keeps the mode of the enclosing transaction.
 * Entity-load listeners are held until initialize runs them once and then discards them. Per-class
 * entity event listeners live in EventMulticaster, which itself implements the listener interface
 * so one instance can receive every event and forward it to the listeners matching the entity's
 * class.
 */
package resto.db;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.ServerComponent;
import resto.index.ClassMultiMap;
import resto.utils.DateUtils;
import resto.utils.Factory;
import resto.utils.Listeners;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractEntityManager implements EntityManager, ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EventMulticaster eventMulticaster = new EventMulticaster();

    private final Listeners<Runnable> entityLoadListeners = Listeners.create(Runnable.class);

    @NotNull
    public Date fixDate(@Nullable Date date) {
        // Under the null-first ordering a null date counts as smallest, so null or any date
        // earlier than the period start yields the period start, while later dates are returned
        // unchanged.
        Date result = DateUtils.DATE_NULL_FIRST_ORDERING.max(date, getPeriodStartDate());
        return result;
    }

    @NotNull
    public Date getClientPeriodStartDate() {
        return getPeriodStartDate();
    }

    @Override
    public <T extends CachedEntity> void addListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {
        eventMulticaster.addListener(cls, listener);
    }

    public <T extends CachedEntity> void removeListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {
        eventMulticaster.removeListener(cls, listener);
    }

    @NotNull
    public <T extends CachedEntity> T getSingleton(@NotNull Class<T> cls) {
        Collection<T> all = getAll(cls);
        // Exactly one entity is required; zero and two or more are both errors, the latter listing
        // the entities found.
        if (all.size() == 1) {
            return all.iterator().next();
        } else if (all.isEmpty()) {
            throw RestoException.format("Cannot find entity of class %s", cls.getSimpleName());
        } else {
            throw RestoException.format("Too many entities of class %s: %d: %s", cls.getSimpleName(), all.size(), all);
        }
    }

    /**
     * Unlike getSingleton, an empty result is not an error: the factory builds a new entity and it
     * is saved before being returned, so the next call finds it through getAll.
     */
    public <T extends PersistedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<T> factory) {
        Collection<T> all = getAll(cls);
        if (all.size() == 1) {
            T singleton = all.iterator().next();
            return singleton;
        } else if (all.isEmpty()) {
            T result = factory.create();
            save(result);
            return result;
        } else {
            throw RestoException.format("Too many entities of class %s: %d: %s", cls.getSimpleName(), all.size(), all);
        }
    }

    @Override
    @NotNull
    public <T extends CachedEntity> T getStrict(@NotNull Class<T> cls, @NotNull Guid id) {
        T result = get(cls, id);
        // Turns the null that get returns for an unknown id into an exception naming the class and
        // id.
        if (result == null) throw RestoException.format("Cannot find entity of class %s with id %s", cls.getSimpleName(), id);

        return result;
    }

    /**
     * Used by the overloads below to pick the readonly flag when the caller gives none.
     */
    protected abstract boolean isCurrentTransactionReadonly();

    public void runTransacted(@NotNull Runnable transactionWorker) {
        runTransacted(isCurrentTransactionReadonly(), transactionWorker);
    }

    public void runWithNewTransaction(@NotNull Runnable transactionWorker) {
        runWithNewTransaction(isCurrentTransactionReadonly(), transactionWorker);
    }

    public <T> T callTransacted(@NotNull Callable<T> transactionWorker) {
        return callTransacted(isCurrentTransactionReadonly(), transactionWorker);
    }

    public void runTransactedReadonly(@NotNull final Runnable transactionWorker) {
        runTransacted(true, transactionWorker);
    }

    public void runWithNewReadonlyTransaction(@NotNull final Runnable transactionWorker) {
        runWithNewTransaction(true, transactionWorker);
    }

    @Override
    public <T> T callTransactedReadonly(@NotNull Callable<T> transactionWorker) {
        return callTransacted(true, transactionWorker);
    }

    @Override
    public <T> T callTransacted(boolean readonly, @NotNull Callable<T> transactionWorker) {
        // The callable is wrapped so it can run as a Runnable inside the transaction and its result be read afterwards
        FutureTask<T> futureTask = new FutureTask<T>(transactionWorker);
        // FutureTask catches anything the callable throws, so runTransacted sees the worker finish
        // normally even when the callable fails; the failure only surfaces through get.
        runTransacted(readonly, futureTask);
        try {
            // get wraps a callable failure in ExecutionException, and RestoException.rethrow
            // converts whatever is caught into the thrown exception.
            return futureTask.get();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    public boolean delete(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid entityId, boolean ifExists) {
        // With ifExists false, getStrict throws when the entity is absent; with true, an absent
        // entity gives null, nothing is deleted and false is returned.
        final CachedEntity entity = ifExists ? get(entityClass, entityId) : getStrict(entityClass, entityId);
        if (entity != null)
            delete(entity);
        return entity != null;
    }

    public void deleteAll(@NotNull Iterable<? extends CachedEntity> entitiesToDelete) {
        // Copying to an array first means that if deleting changes the collection being iterated,
        // such as a live result of getAll, the loop still visits every entity it started with.
        for (CachedEntity entity : Iterables.toArray(entitiesToDelete, CachedEntity.class)) {
            delete(entity);
        }
    }

    public void addEntityLoadListener(@NotNull Runnable listener) {
        entityLoadListeners.add(listener);
    }

    public void removeEntityLoadListener(@NotNull Runnable listener) {
        entityLoadListeners.remove(listener);
    }

    @Override
    public void initialize() {
        // Each registered load listener runs once, in one pass, and the list is then cleared, so a
        // listener added after this point is not run by it.
        entityLoadListeners.getMulticaster().run();
        entityLoadListeners.clear();
    }

    protected static class EventMulticaster implements ObjectEventListener<CachedEntity> {
        /**
         * Listeners keyed by entity class; every access synchronizes on this map.
         */
        protected final ClassMultiMap<ObjectEventListener<? extends CachedEntity>> entityEventListeners = ClassMultiMap.newInstance();

        protected final <T extends CachedEntity> void addListener(Class<? extends T> cls, ObjectEventListener<T> listener) {
            synchronized (entityEventListeners) {
                entityEventListeners.add(cls, listener);
            }
        }

        protected final <T extends CachedEntity> void removeListener(Class<? extends T> cls, ObjectEventListener<T> listener) {
            boolean removed;
            synchronized (entityEventListeners) {
                removed = entityEventListeners.remove(cls, listener);
            }
            // The warning is logged after the lock is released, keeping logging out of the
            // critical section.
            if (!removed) {
                LOG.warn.format("Listener for type '%s' was not found: %s. Possible memory leak.", cls.getName(), listener);
            }
        }

        @Override
        public void onCreated(CachedEntity entity) {
            // The raw type lets the entity be passed to listeners declared for narrower entity
            // types.
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onCreated(entity);
            }
        }

        private Collection<ObjectEventListener<? extends CachedEntity>> getListeners(CachedEntity entity) {
            synchronized (entityEventListeners) {
                Collection<ObjectEventListener<? extends CachedEntity>> listeners = entityEventListeners.getAll(entity.getClass());
                if (listeners.isEmpty()) {
                    return Collections.emptyList();
                }
                // A copy is returned so listeners run outside the lock, and listeners added or
                // removed during dispatch do not affect the loop in progress; the shared empty
                // list avoids allocating when nobody listens.
                return Lists.newArrayList(listeners);
            }
        }

        @Override
        public void onUpdating(CachedEntity entity) {
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onUpdating(entity);
            }
        }

        @Override
        public void onUpdated(CachedEntity entity) {
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onUpdated(entity);
            }
        }

        @Override
        public void onDeleted(CachedEntity entity) {
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onDeleted(entity);
            }
        }

        @Override
        public void onUnloading(CachedEntity entity) {
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onUnloading(entity);
            }
        }

        @Override
        public void onUnloaded(CachedEntity entity) {
            for (ObjectEventListener listener : getListeners(entity)) {
                listener.onUnloaded(entity);
            }
        }
    }
}
