/*
 * Acts as the top-level transaction for cached entities. Its own commit does nothing and close
 * always throws; changes are pushed out by flushEntities, which builds an EntitiesFlushTask from
 * the created, updated-with-backup and deleted entities and then runs the parent commit. Each
 * entity event passes through onAnyEvent, which asks the entity's loader for a revision mode and
 * stamps the revision, then reaches the parent and the inner after-commit listeners. Inner
 * transactions made here share the before-commit multicaster and get the adapters for registered
 * Synchronizations plus a listener that marks the current revision committed. currentRevision is
 * set by initRevision and moved forward by refreshRevision through the entity manager's
 * RevisionManager.
 */
package resto.db;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.revisions.RevisionManager;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

class RootTransaction extends TransactionImpl<CachedEntity> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Set on every event that onAnyEvent handles; null until the first one.
     */
    private Date lastChangeDate;
    /**
     * When true, every event handler returns at once, so entities are not tracked, stamped or
     * broadcast.
     */
    private boolean saveChangesDisabled;
    private final RestoCoreProperties restoProperties;
    private final AbstractMemoryEntityManager entityManager;
    private int currentRevision;

    /**
     * This map and the next group entities by simple class name. onAnyEvent fills them, and an
     * inner commit that changed anything logs their counts and empties them.
     */
    private LoggingMultiMap<String, CachedEntity> revisionKeepOld = new LoggingMultiMap<>();
    private LoggingMultiMap<String, CachedEntity> revisionResetToZero = new LoggingMultiMap<>();
    private final TransactionCommitListener<CachedEntity> revisionSyncAfterCommitListener =
            new RevisionSyncAfterCommitListener();

    RootTransaction(RestoCoreProperties restoProperties, AbstractMemoryEntityManager entityManager) {
        super(null);
        this.restoProperties = restoProperties;
        this.entityManager = entityManager;
    }

    private final Listeners<ObjectEventListener<CachedEntity>> innerAfterCommitListeners = Listeners.create(
            ObjectEventListener.class);

    private final Listeners<TransactionCommitListener<CachedEntity>> innerBeforeCommitListeners =
            Listeners.create(TransactionCommitListener.class);

    /**
     * These maps keep the adapters for each Synchronization, so a later call can find them again
     * by that key.
     */
    private final Map<Synchronization, TransactionCommitListener<CachedEntity>> syncroToBeforeTxCommitListener =
            Maps.newHashMap();

    private final Map<Synchronization, TransactionCommitListener<CachedEntity>> syncroToAfterTxCommitListener =
            Maps.newHashMap();

    @Override
    public @NotNull Transaction<CachedEntity> createInnerTransaction() {
        Transaction<CachedEntity> innerTransaction = super.createInnerTransaction();
        // The multicaster is attached once, so before-commit listeners added later still reach
        // inner transactions that already exist.
        innerTransaction.addBeforeCommitListener(innerBeforeCommitListeners.getMulticaster());

        // After-commit adapters are copied at creation time, so a Synchronization registered later
        // reaches only inner transactions created after it.
        for (TransactionCommitListener<CachedEntity> listener : syncroToAfterTxCommitListener.values()) {
            innerTransaction.addAfterCommitListener(listener);
        }
        // The revision listener is added after the Synchronization adapters.
        innerTransaction.addAfterCommitListener(revisionSyncAfterCommitListener);
        return innerTransaction;
    }

    @Override
    public @NotNull TransactionIsolationCheckMode getTransactionIsolationCheckMode() {
        return restoProperties.getTransactionIsolationCheckMode();
    }

    public void removeTxProgressListener(Synchronization synchronization) {
        this.removeAfterCommitListener(syncroToAfterTxCommitListener.remove(synchronization));
        TransactionCommitListener<CachedEntity> beforeCommitListener =
                syncroToBeforeTxCommitListener.remove(synchronization);
        if (beforeCommitListener != null) {
            this.removeInnerBeforeCommitListener(beforeCommitListener);
        }
    }

    public void addTxProgressListener(Synchronization synchronization) {
        TransactionCommitListener<CachedEntity> beforeCommitListener =
                new TxListenerToSynchronizationBeforeCommitAdapter(synchronization);
        // The before adapter joins the shared multicaster, so it fires for existing and future
        // inner transactions alike.
        syncroToBeforeTxCommitListener.put(synchronization, beforeCommitListener);
        this.addInnerBeforeCommitListener(beforeCommitListener);

        TransactionCommitListener<CachedEntity> afterCommitListener =
                new TxListenerToSynchronizationAfterCommitAdapter(synchronization);
        // The after adapter is only stored here; createInnerTransaction attaches it to each new
        // inner transaction.
        syncroToAfterTxCommitListener.put(synchronization, afterCommitListener);
    }

    public void addInnerAfterCommitListener(ObjectEventListener<CachedEntity> listener) {
        innerAfterCommitListeners.add(listener);
    }

    public void removeInnerAfterCommitListener(ObjectEventListener<CachedEntity> listener) {
        innerAfterCommitListeners.remove(listener);
    }

    public void addInnerBeforeCommitListener(TransactionCommitListener<CachedEntity> listener) {
        innerBeforeCommitListeners.add(listener);
    }

    public void removeInnerBeforeCommitListener(TransactionCommitListener<CachedEntity> listener) {
        innerBeforeCommitListeners.remove(listener);
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public boolean isSaveChangesDisabled() {
        return saveChangesDisabled;
    }

    public void setSaveChangesDisabled(boolean value) {
        this.saveChangesDisabled = value;
    }

    /**
     * Ignored; changes are committed through flushEntities, which calls the parent commit.
     */
    @Override
    public void commit() {
        // ignored
    }

    @Override
    public void close(ObjectEventListener<CachedEntity> rollbackListener) {
        // The root cannot be closed like an inner transaction, so this always fails.
        throw Exceptions.illegalState("Transaction is not opened");
    }

    private <T extends CachedEntity> void onAnyEvent(T entity, @Nullable ByValue<T> backup) {
        if (backup != null) {
            // The cast result is discarded; the call throws ClassCastException when the backup is
            // not an instance of the entity's class.
            entity.getClass().cast(backup.value());
        }
        // The unchecked cast lets the loader be looked up by the entity's runtime class.
        CachedEntityLoader<T> loader = AllEntityLoaders.getEntityLoader((Class<T>) entity.getClass());
        RevisionIncrementMode mode = loader.getRevisionIncrementMode(entity, backup, revisionKeepOld,
                revisionResetToZero);

        // With currentRevision 42 and a backup at revision 17, NEED_UPDATE gives 42, KEEP_OLD
        // gives 17 and RESET_TO_ZERO gives 0. KEEP_OLD with no backup falls back to 0 and logs a
        // warning.
        switch (mode) {
            case NEED_UPDATE: {
                entity.setRevision(currentRevision);
                break;
            }
            case KEEP_OLD: {
                RootTransaction.this.revisionKeepOld.put(entity.getClass().getSimpleName(), entity);
                if (backup != null) {
                    entity.setRevision(backup.value().getRevision());
                } else {
                    LOG.warn.format("Reset revision of new entity to zero: %s", entity);
                    entity.setRevision(0);
                }
                break;
            }
            case RESET_TO_ZERO: {
                RootTransaction.this.revisionResetToZero.put(entity.getClass().getSimpleName(), entity);
                entity.setRevision(0);
                break;
            }
            default: {
                throw RestoException.format("Unsupported mode: %s.%s", RevisionIncrementMode.class.getSimpleName(),
                        mode);
            }
        }
        // Set after every mode that does not throw.
        lastChangeDate = new Date();
    }

    @Override
    public void onCreated(CachedEntity entity) {
        if (saveChangesDisabled) {
            return;
        }
        onAnyEvent(entity, null);

        super.onCreated(entity);
        innerAfterCommitListeners.getMulticasterSuppressExceptions().onCreated(entity);
    }

    @Override
    public void onUpdating(CachedEntity entity) {
        if (saveChangesDisabled) {
            return;
        }
        // Unlike the other handlers, the parent is told before the revision is stamped.
        super.onUpdating(entity);

        onAnyEvent(entity, null);
        innerAfterCommitListeners.getMulticasterSuppressExceptions().onUpdating(entity);
    }

    @Override
    public void onUpdated(CachedEntity entity) {
        if (saveChangesDisabled) {
            return;
        }
        // No backup is available here, so KEEP_OLD drops to revision 0; addUpdateInfo passes the
        // backup instead.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("addUpdateInfo() should be called instead of onUpdated() for entity %s", entity));
        }

        onAnyEvent(entity, null);
        super.onUpdated(entity);
        innerAfterCommitListeners.getMulticasterSuppressExceptions().onUpdated(entity);
    }

    @Override
    public void onDeleted(CachedEntity entity) {
        if (saveChangesDisabled) {
            return;
        }
        onAnyEvent(entity, null);
        super.onDeleted(entity);
        innerAfterCommitListeners.getMulticasterSuppressExceptions().onDeleted(entity);
    }

    @Override
    protected void addUpdateInfo(CachedEntity updatedEntity, ByValue<CachedEntity> backupEntity) {
        if (saveChangesDisabled) {
            return;
        }
        onAnyEvent(updatedEntity, backupEntity);
        super.addUpdateInfo(updatedEntity, backupEntity);
        // Listeners receive an ordinary onUpdated; they are not given the backup.
        innerAfterCommitListeners.getMulticasterSuppressExceptions().onUpdated(updatedEntity);
    }

    public EntitiesFlushTask flushEntities() {
        // Confirms the call is made inside the executor's context before any state is read.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // The copy keeps the transaction's own backup map intact, and removing deleted entities
        // keeps any entity from being flushed as both updated and deleted.
        Map<CachedEntity, ByValue<CachedEntity>> updatedEntitiesWithBackups = new HashMap<>(getBackupEntities());
        updatedEntitiesWithBackups.keySet().removeAll(getDeletedEntities());

        // Read before refreshRevision, so the task carries the max committed revision as it was
        // before any new revision is taken.
        int maxCommittedRevision = entityManager.getRevisionManager().getMaxCommittedRevision();

        EntitiesFlushTask flushTask = new EntitiesFlushTask(maxCommittedRevision);
        flushTask.addCachedEntities(getCreatedEntities(), updatedEntitiesWithBackups, getDeletedEntities(),
                getNonCachedEntitiesToBumpRevision());
        // The revision is refreshed only when there is something to flush; an empty flush keeps
        // the current revision.
        if (!flushTask.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating flush task, transaction: %s", this));
            }
            refreshRevision();
        }
        super.commit();
        return flushTask;
    }

    void initRevision(int revision) {
        currentRevision = revision;
    }

    /**
     * With max committed 10, a current revision of 10 takes a new one and does not invalidate 10.
     * A current revision of 9 takes a new one and invalidates 9. A current revision of 11 is kept
     * and only traced.
     */
    void refreshRevision() {
        RevisionManager revisionManager = entityManager.getRevisionManager();
        int maxCommittedRevision = revisionManager.getMaxCommittedRevision();

        // Если наша текущая ревизия действительно устарела, получим новую
        if (currentRevision <= maxCommittedRevision) {
            int newRevision = revisionManager.getNewRevision();
            if (LOG.isDebugEnabled() && newRevision != currentRevision) {
                LOG.debug(String.format(
                        "Root transaction revision changed from %d to %s. Max committed revision is %d.",
                        currentRevision, newRevision, maxCommittedRevision));
            }
            // Если текущая ревизия не была закоммичена, ее тоже надо инвалидировать
            if (currentRevision != maxCommittedRevision) {
                revisionManager.invalidateRevision(currentRevision);
            }
            currentRevision = newRevision;
        } else if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Root transaction revision saves value %d. Max commited revision is %d.",
                    currentRevision, maxCommittedRevision));
        }
    }

    public void onLoaded(CachedEntity entity) {
        // A loaded entity leaves the created set, so it is not flushed as new.
        getCreatedEntities().remove(entity);
    }

    private class RevisionSyncAfterCommitListener implements TransactionCommitListener<CachedEntity> {
        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup,
                Set<CachedEntity> deleted) {
            // Runs only when the inner commit changed something. The current revision is marked
            // committed and then passed to refreshRevision, which compares it with the max
            // committed revision before the grouping maps are logged and cleared.
            if (!created.isEmpty() || !backup.isEmpty() || !deleted.isEmpty()) {
                entityManager.getRevisionManager().revisionIsCommitted(currentRevision);
                refreshRevision();

                if (!RootTransaction.this.revisionKeepOld.getMap().isEmpty()) {
                    LOG.debug.format("Old revision will be retained for: %s",
                            EntityUtil.formatEntitiesCounts(RootTransaction.this.revisionKeepOld.getMap()));
                    RootTransaction.this.revisionKeepOld.getMap().clear();
                }

                if (!RootTransaction.this.revisionResetToZero.getMap().isEmpty()) {
                    LOG.debug.format("Revision will be reset to zero for: %s",
                            EntityUtil.formatEntitiesCounts(RootTransaction.this.revisionResetToZero.getMap()));
                    RootTransaction.this.revisionResetToZero.getMap().clear();
                }
            }
        }
    }

    private static class TxListenerToSynchronizationAfterCommitAdapter implements TransactionCommitListener<CachedEntity> {

        private final Synchronization listener;

        public TxListenerToSynchronizationAfterCommitAdapter(Synchronization listener) {
            this.listener = listener;
        }

        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup,
                Set<CachedEntity> deleted) {
            // Always reports STATUS_COMMITTED, since this adapter runs only as an after-commit
            // listener.
            listener.afterCompletion(Status.STATUS_COMMITTED);
        }
    }

    private static class TxListenerToSynchronizationBeforeCommitAdapter implements TransactionCommitListener<CachedEntity> {

        private final Synchronization listener;

        public TxListenerToSynchronizationBeforeCommitAdapter(Synchronization listener) {
            this.listener = listener;
        }

        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup,
                Set<CachedEntity> deleted) {
            // Runs in the shared before-commit multicaster, ahead of the inner transaction's
            // commit.
            listener.beforeCompletion();
        }
    }

    /**
     * Ignored for the root transaction.
     */
    @Override
    protected void validateUpdateCounter() {
        // ignored
    }

    @Override
    public String toString() {
        // Shows only counts and the revision, not the entities themselves.
        return "RootTransaction@" + System.identityHashCode(this) +
                "{created: " + getCreatedEntities().size() +
                ", updated: " + getUpdatedEntities().size() +
                ", deleted: " + getDeletedEntities().size() +
                ", backup: " + getBackupEntities().size() +
                ", nonCached: " + getNonCachedEntities().size() +
                ", nonCachedToBumpRevision: " + getNonCachedEntitiesToBumpRevision().size() +
                ", currentRevision: " + currentRevision + "}";
    }
}
