/*
 * Records, for one transaction, which entities were created, updated and deleted, and keeps a
 * deep-cloned snapshot of each entity before its first change so that rollback can copy it back.
 * Entity code reports changes through onCreated, onUpdating/onUpdated and onDeleted. Updating and
 * updated calls are paired through a multiset counter, which commit checks against the isolation
 * check mode. Transactions nest: an inner transaction's commit runs a validator, then a listener
 * that replays its sets into the parent, and it passes its non-cached entities up. close undoes
 * changes by restoring snapshots and firing the inverse events to a listener.
 */
package resto.db;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationProvider;

/**
 * Information about an entities created, updated and deleted during the transaction and
 * backups of those entities to be used at rollback
 */
@SuppressWarnings({"ExceptionMayBeStatic", "ExceptionConstructor"})
@NotThreadSafe
public class TransactionImpl<T extends CachedEntity> extends AbstractTransaction<T> {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Число первых некорректных вызовов Update() без вызова Updating() (для каждого класса и типа вызова),
     * которые логгируются вместе с TransactionIsolationException.
     * Последующие такие вызовы логгируются на уровне TRACE без исключения.
     */
    private static final int MAX_TRANSACTION_ISOLATION_ERROR_COUNT = 20;

    // When true, commit returns at once without validating, firing listeners or clearing any
    // recorded changes, so only close can discard them.
    private boolean rollbackOnly;

    /**
     * Флаг, указывающий что в данный момент проходит этап фиксации транзакции.
     * Данный флаг нужен для определения возможности изменения закешированных сущностей.
     */
    private boolean duringCommit;

    /**
     * Parent transaction
     */
    @Nullable
    private final Transaction<T> parent;

    /**
     * Entities created in transaction
     */
    private final Set<T> createdEntities = new IdentityHashSet<T>();

    /**
     * Entities updated in transaction
     */
    private final Set<T> updatedEntities = new IdentityHashSet<T>();

    /**
     * Entities deleted in transaction
     */
    private final Set<T> deletedEntities = new IdentityHashSet<T>();

    /**
     * Entities properties as they were before changes in transaction
     */
    private final Map<T, ByValue<T>> backupEntities = new IdentityHashMap<T, ByValue<T>>();

    /** Счётчик update-ов (updating -- +1; updated -- -1). */
    private final Multiset<T> entitiesUpdateCounter = HashMultiset.create();

    /**
     * Счётчик TransactionIsolationException, затраченных на каждый класс и тип вызова.
     */
    private final LoggingMultiMap<String, CachedEntity> entitiesIsolationErrorCounter = new LoggingMultiMap<String, CachedEntity>();

    /**
     * Include entities created in this transaction and not cached
     */
    private final Map<Guid, T> nonCachedEntities = new HashMap<Guid, T>();

    /**
     * Не закешированные сущности, ревизию которых требуется поднять на единицу.
     */
    private final Set<T> nonCachedEntitiesToBumpRevision = new IdentityHashSet<T>();

    /**
     * Режим проверки транзакции для данной транзакции.
     * Если установлен, он действует для всех вложенных транзакций (если в них не переопределен).
     */
    @Nullable
    private TransactionIsolationCheckMode transactionIsolationCheckMode = null;

    @Nullable
    public Transaction<T> getParentTransaction() {
        return parent;
    }

    // Takes the parent's check mode at construction. A root transaction starts with no mode, and
    // getTransactionIsolationCheckMode throws until setTransactionIsolationCheckMode is called.
    protected TransactionImpl(@Nullable Transaction<T> parent) {
        this.parent = parent;
        this.transactionIsolationCheckMode = (parent == null) ? null : parent.getTransactionIsolationCheckMode();
    }

    @Override
    @NotNull
    public Transaction<T> createInnerTransaction() {
        assertChangesAllowed();

        // Both listeners below are inner-class instances bound to this transaction, not to
        // innerTransaction. So when the inner transaction commits, ObjectEventOnCommitListener
        // feeds its created, backed-up and deleted entities into this parent's onCreated,
        // addUpdateInfo and onDeleted.
        TransactionImpl<T> innerTransaction = new TransactionImpl<T>(this);
        innerTransaction.addBeforeCommitListener(new EntityValidator());
        innerTransaction.addAfterCommitListener(new ObjectEventOnCommitListener());

        return innerTransaction;
    }

    @Override
    public void commit() {
        assertChangesAllowed();

        // All sets are left untouched here, so the caller has to follow with close to roll back.
        if (rollbackOnly) {
            return;
        }

        // Runs before the counter is cleared. In STRICT mode an unmatched onUpdating throws here,
        // and nothing is committed.
        validateUpdateCounter();

        entitiesUpdateCounter.clear();

        // A transaction with no recorded entity ends here without saving or notifying listeners.
        // In that case its non-cached entities are not passed to the parent and are not cleared.
        if (createdEntities.isEmpty() && updatedEntities.isEmpty() && deletedEntities.isEmpty() && backupEntities.isEmpty()) {
            // Nothing to do
            return;
        }

        RestoServiceLocator.get(AsyncEntityManager.class).saveReferencedEntities(createdEntities);
        RestoServiceLocator.get(AsyncEntityManager.class).saveReferencedEntities(updatedEntities);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Commit transaction: %s", this));
        }

        // 1) Listener may throw exception to interrupt transaction
        getBeforeCommitMulticaster().onCommit(createdEntities, backupEntities, deletedEntities);

        // 2) Changes are prohibited while after-commit listeners run
        duringCommit = true;

        // If a before-commit listener throws, control never reaches this point: duringCommit stays
        // false and every set is kept, so the transaction can still be closed. While the
        // after-commit listeners run, the flag blocks any further change to this transaction.
        try {
            getAfterCommitMulticaster().onCommit(createdEntities, backupEntities, deletedEntities);
        } finally {
            // The finally block clears state even when an after-commit listener throws, so a
            // failed merge still leaves this transaction empty, with nothing left to roll back.
            duringCommit = false;

            createdEntities.clear();
            updatedEntities.clear();
            deletedEntities.clear();
            backupEntities.clear();
            if (parent != null) {
                // Non-cached entities move up one level, so lookups through the parent can still
                // find them after this transaction is emptied.
                parent.putAllNonCachedEntities(nonCachedEntities);
            }
            nonCachedEntities.clear();
            nonCachedEntitiesToBumpRevision.clear();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Transaction committed: %s", this));
            }
        }
    }

    // An entry left in the counter means onUpdating was called more often than onUpdated for that
    // entity. For example, updating twice and updated once leaves a count of one.
    protected void validateUpdateCounter() {
        if (!entitiesUpdateCounter.isEmpty()) {
            TransactionIsolationCheckMode mode = getTransactionIsolationCheckMode();
            Level level;
            // The mode is never null here, because the getter throws first.
            switch (mode) {
                case NONE:
                    level = Level.TRACE;
                    break;
                case LENIENT:
                    level = Level.DEBUG;
                    break;
                case STRICT:
                    throw new UncompletedUpdateException(mode, entitiesUpdateCounter);
                default:
                    throw new NotImplementedException(String.format("Mode not implemented: %s.%s",
                            TransactionIsolationCheckMode.class.getName(), mode));
            }
            if (LOG.isEnabledFor(level)) {
                LOG.log(level, "", new UncompletedUpdateException(mode, entitiesUpdateCounter));
            }
            AsyncEntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
            // Outside STRICT mode, each distinct unfinished entity gets one update call, whatever
            // its count. The element set is copied into a list first, so the loop does not walk
            // the live multiset while update runs.
            new ArrayList<>(entitiesUpdateCounter.elementSet()).forEach(em::update);
        }
    }

    // Rolls back by sending the inverse of each recorded change to the given listener, which may
    // be null. Exceptions the listener throws are suppressed, so every entity is still restored.
    @Override
    public void close(ObjectEventListener<T> listener) {
        if (createdEntities.isEmpty() && updatedEntities.isEmpty() && deletedEntities.isEmpty() && backupEntities.isEmpty()) {
            // Nothing to do
            return;
        }

        // These per-class groupings feed only the debug message below.
        final Multimap<Class<? extends CachedEntity>, CachedEntity> createdMultimap = splitByClass(createdEntities);
        final Multimap<Class<? extends CachedEntity>, CachedEntity> updatedMultimap = splitByClass(updatedEntities);
        final Multimap<Class<? extends CachedEntity>, CachedEntity> deletedMultimap = splitByClass(deletedEntities);
        final Multimap<Class<? extends CachedEntity>, CachedEntity> backupMultimap = splitByClass(backupEntities.keySet());

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Rollback transaction: %s.%nCreated: %s, updated: %s, deleted: %s, backup: %s", this,
                    createdMultimap.keys().entrySet(),
                    updatedMultimap.keys().entrySet(),
                    deletedMultimap.keys().entrySet(),
                    backupMultimap.keys().entrySet()
            ));
        }

        Listeners<ObjectEventListener<T>> listeners = Listeners.create(ObjectEventListener.class);

        if (listener != null) {
            listeners.add(listener);
        }

        ObjectEventListener<T> multicaster = listeners.getMulticasterSuppressExceptions();

        // A created entity is undone by reporting it as deleted.
        for (T entity : createdEntities) {
            multicaster.onDeleted(entity);
        }

        for (T entity : updatedEntities) {
            // If onUpdated already balanced this entity's updating, an extra onUpdating is sent,
            // so the listener receives a matched updating/updated pair around the restore. An
            // entity that is still counted already had its updating delivered.
            if (!entitiesUpdateCounter.contains(entity)) {
                multicaster.onUpdating(entity); // вкладываем еще один updating для компенсации неполной первоначальной транзакции
            }
            // restoreFromBackup copies the snapshot back into the same instance, so references
            // held elsewhere see the old field values.
            restoreFromBackup(entity);
            multicaster.onUpdated(entity);
        }

        for (T entity : deletedEntities) {
            // Deleted entities are restored and reported as created again. Their snapshot was
            // taken in onDeleted or arrived through addUpdateInfo.
            restoreFromBackup(entity);
            multicaster.onCreated(entity);
        }

        createdEntities.clear();
        backupEntities.clear();
        updatedEntities.clear();
        deletedEntities.clear();

        nonCachedEntities.clear();
        nonCachedEntitiesToBumpRevision.clear();

        entitiesUpdateCounter.clear();
        // Unlike commit, close also resets the isolation error counts, so the logging limit starts
        // again if this object is used later.
        entitiesIsolationErrorCounter.getMap().clear();

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Transaction rolled back: %s", this));
        }
    }

    // Does nothing for an entity with no snapshot, such as one that was created in this
    // transaction.
    private void restoreFromBackup(T entity) {
        if (backupEntities.containsKey(entity)) {
            final T backupEntity = backupEntities.get(entity).value();
            EntityUtil.deepClone(backupEntity, entity);
        }
    }

    // Every mutating entry point calls this, so the sets cannot change while the after-commit
    // listeners iterate them.
    private void assertChangesAllowed() {
        if (duringCommit) {
            throw Exceptions.illegalState("Changes are prohibited during commit phase");
        }
    }

    @Override
    public void onCreated(T entity) {
        assertChangesAllowed();

        // Re-creating an entity that was deleted earlier in this transaction cancels the deletion
        // instead of recording a creation. Its snapshot stays in place.
        if (deletedEntities.remove(entity)) {
            return;
        }

        final boolean added = createdEntities.add(entity);
        // With assertions disabled, a duplicate creation is silently ignored, because the identity
        // set already holds the entity.
        assert added : "Entity was already created: " + entity;
    }

    @Override
    public void onUpdating(T entity) {
        assertChangesAllowed();

        assert !deletedEntities.contains(entity) : "Attempt to update deleted entity: " + entity;
        // Every call adds one to the counter, even for created entities, and onUpdated removes
        // one. The entity joins updatedEntities and gets a snapshot only on its first updating,
        // and only if it was not created here, so the snapshot holds the state before any change.
        entitiesUpdateCounter.add(entity);
        if (!createdEntities.contains(entity)) {
            if (updatedEntities.add(entity)) {
                saveBackupIfNeeded(entity);
            }
        }
    }

    @Override
    public void onUpdated(T entity) {
        assertChangesAllowed();

        // Read once here; the getter throws if no mode was set on this transaction or inherited
        // from its parent.
        TransactionIsolationCheckMode mode = getTransactionIsolationCheckMode();

        if (deletedEntities.contains(entity)) {
            final String message = String.format("Attempt to update deleted entity: %s", entity);
            // In NONE mode, an update to a deleted entity is only logged at debug level, and
            // processing continues.
            switch (mode) {
                case NONE:
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(message);
                    }
                    break;
                case LENIENT:
                case STRICT:
                    throw new RestoException(message);
            }
        }

        boolean created = createdEntities.contains(entity);
        boolean updated = updatedEntities.contains(entity);
        int oldCounter = entitiesUpdateCounter.count(entity);
        // A positive count means a matching onUpdating was seen. Multiset.remove takes away one
        // occurrence, so two updating calls need two updated calls.
        if (oldCounter != 0) {
            // все как надо -- успешно завершаем транзакцию изменения
            entitiesUpdateCounter.remove(entity);
        } else {
            // There was no prior updating. If the entity is already created or updated here and
            // the mode is NONE or LENIENT, the call is only logged, at TRACE or DEBUG; no snapshot
            // is taken.
            if (mode != TransactionIsolationCheckMode.STRICT && (created || updated)) {
                Level level = (mode == TransactionIsolationCheckMode.LENIENT) ? Level.DEBUG : Level.TRACE;
                if (LOG.isEnabledFor(level)) {
                    Pair<String, Integer> message = buildMessage(mode, created, updated, false, entity);
                    // Only the first MAX_TRANSACTION_ISOLATION_ERROR_COUNT reports per key carry
                    // an exception with a stack trace. Later ones go to TRACE as plain messages.
                    if (message.getSecondStrict() <= MAX_TRANSACTION_ISOLATION_ERROR_COUNT) {
                        LOG.log(level, message, new TransactionIsolationException(message.getFirstStrict()));
                    } else {
                        LOG.trace(message);
                    }
                }
            } else if (mode != TransactionIsolationCheckMode.NONE) {
                // Reached always in STRICT mode, and in LENIENT mode when the entity is neither
                // created nor updated in this transaction.
                throw new TransactionIsolationException(buildMessage(mode, created, updated, false, entity).getFirstStrict());
            } else {
                // This is NONE mode with an untracked entity. It is registered as updated after
                // the fact, its business field check is switched off, and a snapshot is taken now,
                // which already contains the change just made.
                if (!createdEntities.contains(entity)) {
                    if (updatedEntities.add(entity)) {
                        if (LOG.isDebugEnabled()) {
                            Pair<String, Integer> message = buildMessage(mode, created, updated, true, entity);
                            if (message.getSecondStrict() <= MAX_TRANSACTION_ISOLATION_ERROR_COUNT) {
                                LOG.debug(message, new TransactionIsolationException(message.getFirstStrict()));
                            } else {
                                LOG.trace(message);
                            }
                        }
                        entity.setBusinessFieldsCheckEnabled(false);
                        saveBackupIfNeeded(entity);
                    }
                }
            }
        }
    }

    @Override
    public void onUnloading(T entity) {
        throw new UnsupportedOperationException("onUnloading is not supported in TransactionImpl.");
    }

    @Override
    public void onUnloaded(T entity) {
        throw new UnsupportedOperationException("onUnloaded is not supported in TransactionImpl.");
    }

    // Builds the log text and records the occurrence under a key made of mode, flags and class.
    // For example, a repeated update of an Order in LENIENT mode uses the key "LENIENT:_U_:Order".
    // The number put returns for that key is what callers compare with
    // MAX_TRANSACTION_ISOLATION_ERROR_COUNT.
    @NotNull
    private Pair<String, Integer> buildMessage(TransactionIsolationCheckMode mode, boolean created, boolean updated,
                                               boolean bumping, CachedEntity entity) {
        int count = entitiesIsolationErrorCounter.put(String.format("%s:%s%s%s:%s", mode,
                created ? "C" : "_",
                updated ? "U" : "_",
                bumping ? "B" : "_",
                entity.getClass().getSimpleName()), entity);
        String message = String.format("Update() called without calling updating() and transaction-isolation-check-mode=%s." +
                        " %s. %s: %s", mode,
                created ? "Update of entity happen to be new" : (updated ? "Repeating update of entity" : "Changes made to entity could not be rolled back if needed!"),
                bumping ? "Bumping revision of entity" : "Entity", entity);
        return Pair.create(message, count);
    }

    @Override
    public void onDeleted(T entity) {
        assertChangesAllowed();

        // Deleting an entity created in this same transaction cancels the creation. No snapshot is
        // taken, since there is nothing to restore.
        if (createdEntities.remove(entity)) {
            return;
        }

        final boolean added = deletedEntities.add(entity);
        assert added : "Entity was already deleted: " + entity;

        // A deleted entity leaves updatedEntities but keeps any snapshot taken on its first
        // update, so rollback restores the state from before both changes.
        updatedEntities.remove(entity);

        saveBackupIfNeeded(entity);
    }

    // Merges one backed-up entity from a committing inner transaction into this one.
    protected void addUpdateInfo(T updatedEntity, ByValue<T> backupEntity) {
        assertChangesAllowed();

        // Updating of already created entity
        if (createdEntities.contains(updatedEntity)) {
            return;
        }

        // Supports repeated updating
        if (backupEntities.containsKey(updatedEntity)) {
            return;
        }

        // Only the first snapshot is stored, so a rollback of this transaction returns the entity
        // to its state before both its own changes and the inner transaction's.
        backupEntities.put(updatedEntity, backupEntity);

        // An entity already deleted here still gets the snapshot, which close needs to restore it,
        // but it is not marked updated.
        if (deletedEntities.contains(updatedEntity)) {
            return;
        }

        updatedEntities.add(updatedEntity);
    }

    /**
     * Добавление "резервной копии" полей сущности, если их еще нет.
     *
     * @param entity сущность
     */
    private void saveBackupIfNeeded(T entity) {
        if (createdEntities.contains(entity)) {
            return;
        }
        if (!backupEntities.containsKey(entity)) {
            // ByValue.deepCloneAndWrap copies the entity's current state. onUpdating calls this
            // before the change is made, so later edits to the entity do not reach the snapshot.
            backupEntities.put(entity, ByValue.deepCloneAndWrap(entity));
        }
    }

    @Override
    @NotNull
    public TransactionIsolationCheckMode getTransactionIsolationCheckMode() {
        // Throws NullPointerException when no mode was set on this transaction and none was
        // inherited from its parent at construction.
        Objects.requireNonNull(transactionIsolationCheckMode,
                String.format("transaction-isolation-check-mode not set for transaction %s", this));
        return transactionIsolationCheckMode;
    }

    public void setTransactionIsolationCheckMode(@NotNull TransactionIsolationCheckMode mode) {
        this.transactionIsolationCheckMode = mode;
    }

    public boolean isRollbackOnly() {
        return rollbackOnly;
    }

    public void setRollbackOnly(boolean rollbackOnly) {
        this.rollbackOnly = rollbackOnly;
    }

    @Override
    @Nullable
    public T getNonCachedEntity(Guid guid) {
        // Visits this transaction and each ancestor up to the root, nearest first.
        // Returns the first entry found for the guid, or null.
        for (TransactionImpl<T> transaction = this; transaction != null; transaction = (TransactionImpl<T>) transaction.getParentTransaction()) {
            if (transaction.nonCachedEntities.containsKey(guid)) {
                return transaction.nonCachedEntities.get(guid);
            }
        }

        return null;
    }

    @Override
    @Nullable
    public T putNonCachedEntity(T entity) {
        // Returns the entity previously stored under the same id, or null. A later entity with the
        // same id replaces the earlier one.
        return nonCachedEntities.put(entity.getId(), entity);
    }

    @Override
    public void putAllNonCachedEntities(@NotNull Map<Guid, T> entities) {
        // Called by a committing child. Entries with equal ids overwrite this transaction's own.
        nonCachedEntities.putAll(entities);
    }

    /**
     * Добавить не закешированные сущности, ревизии которых повысятся на единицу при
     * выполнении фиксации.
     */
    public void putAllNonCachedEntitiesToBumpRevision(@NotNull Set<T> entities) {
        nonCachedEntitiesToBumpRevision.addAll(entities);
    }

    @Override
    public boolean containsEntity(@NotNull T entity) {
        // Walks the whole chain up to the root, casting each ancestor to TransactionImpl to read
        // its sets directly. An entity counts as contained if any level created, updated, deleted
        // or backed it up.
        for (TransactionImpl<T> transaction = this; transaction != null; transaction = (TransactionImpl<T>) transaction.parent) {
            if (transaction.createdEntities.contains(entity) || transaction.updatedEntities.contains(entity) ||
                    transaction.deletedEntities.contains(entity) || transaction.backupEntities.containsKey(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает не закешированные сущности, ревизии которых повысятся на единицу при
     * выполнении фиксации.
     */
    public Set<T> getNonCachedEntitiesToBumpRevision() {
        return nonCachedEntitiesToBumpRevision;
    }

    // Returns the live set, unlike getBackupEntities and getDeletedEntities, so callers can change
    // what commit and close will process.
    public Set<T> getCreatedEntities() {
        return createdEntities;
    }

    public Set<T> getUpdatedEntities() {
        return updatedEntities;
    }

    public Map<T, ByValue<T>> getBackupEntities() {
        return Collections.unmodifiableMap(backupEntities);
    }

    public Set<T> getDeletedEntities() {
        return Collections.unmodifiableSet(deletedEntities);
    }

    /**
     * Returns entities created in this transaction and not cached
     */
    public Map<Guid, T> getNonCachedEntities() {
        return nonCachedEntities;
    }

    private class EntityValidator implements TransactionCommitListener<T> {
        @NotNull
        private final ValidationProvider validator = RestoServiceLocator.get(ValidationProvider.class);

        @Override
        public void onCommit(Set<T> created, Map<T, ByValue<T>> backup, Set<T> deleted) {
            // Validates created entities and every backed-up entity that is not deleted. A
            // validator exception propagates out of commit and stops it before the after-commit
            // listener runs.
            for (T entity : created) {
                validate(entity);
            }

            // The deleted set is copied into an identity set, so the lookup below compares by
            // reference; the caller's set is left untouched.
            deleted = new IdentityHashSet<T>(deleted);
            for (T entity : backup.keySet()) {
                if (deleted.contains(entity)) {
                    continue;
                }

                validate(entity);
            }
        }

        void validate(T entity) {
            validator.validate(entity);
        }
    }

    protected class ObjectEventOnCommitListener implements TransactionCommitListener<T> {
        @Override
        public void onCommit(Set<T> created, Map<T, ByValue<T>> backup, Set<T> deleted) {
            // Runs against the parent transaction. Through onCreated, an entity the parent had
            // deleted has its deletion cancelled.
            for (T entity : created) {
                onCreated(entity);
            }

            for (Map.Entry<T, ByValue<T>> entry : backup.entrySet()) {
                addUpdateInfo(entry.getKey(), entry.getValue());
            }

            // Through onDeleted, entities the parent created are simply dropped from its created
            // set.
            for (T entity : deleted) {
                onDeleted(entity);
            }
        }
    }

    // Groups entities by runtime class. HashMultimap drops duplicate key-value pairs, so entities
    // that are equal by equals are counted once.
    private static Multimap<Class<? extends CachedEntity>, CachedEntity> splitByClass(Iterable<? extends CachedEntity> entities) {
        Multimap<Class<? extends CachedEntity>, CachedEntity> entitiesByClass = HashMultimap.create();

        for (CachedEntity entity : entities) {
            entitiesByClass.put(entity.getClass(), entity);
        }
        return entitiesByClass;
    }

    @Override
    public String toString() {
        // Uses the identity hash, so two transactions with equal counts can be told apart in logs.
        return "TransactionImpl@" + System.identityHashCode(this) + "{" +
                "created: " + createdEntities.size() + ", " +
                "updated: " + updatedEntities.size() + ", " +
                "deleted: " + deletedEntities.size() + ", " +
                "backup: " + backupEntities.size() + ", " +
                "nonCached: " + nonCachedEntities.size() + ", " +
                "nonCachedEntitiesToBumpRevision: " + nonCachedEntitiesToBumpRevision.size() +
                "} ";
    }
}
