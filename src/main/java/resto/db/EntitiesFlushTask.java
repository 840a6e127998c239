/*
 * One write of the in-memory changes to the database: the entities a transaction created, updated or
 * deleted, and those whose revision is bumped, taken under one revision. The task keeps the live
 * entities and deep copies made when it was built, and writes the copies (their foreign keys to
 * entities of the task pointed at the copies) through their loaders in dependency order, in one
 * database transaction that also moves the global revision forward. When
 * that fails on invalid data, the entities are written one by one: the ones the database rejects are
 * left out and listed for rollback, the rest are saved. The outcome (error, error code, rejected
 * entities) stays on the task; listeners hear about a task that succeeded. The static state tells the
 * database process and the progress of the flush that runs now, or ran last.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.metadata.ForeignKeysHelper;
import resto.db.mssql.SqlServerHelper;
import resto.db.revisions.RevisionDao;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EntitiesFlushTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Database process of the flush that runs now, null between flushes. */
    @Nullable
    private static volatile Integer currentDbProcessId;
    /** What the running (or last) flush is doing, for activity dumps. */
    @Nullable
    private static volatile String lastFlushMessages;

    private final int revision;

    /** The live entities of the task by id. */
    private final Map<Guid, CachedEntity> entitiesOriginal = new LinkedHashMap<>();
    /** The copies that are written, by id. */
    private final Map<Guid, CachedEntity> entitiesCloned = new LinkedHashMap<>();
    /** States before the task's changes, by id, for updated and deleted entities. */
    private final Map<Guid, CachedEntity> entitiesBackup = new LinkedHashMap<>();

    private final Set<Guid> entitiesToCreateIds = new LinkedHashSet<>();
    private final Set<Guid> entitiesToUpdateIds = new LinkedHashSet<>();
    private final Set<Guid> entitiesToDeleteIds = new LinkedHashSet<>();
    private final Set<Guid> entitiesToBumpRevisionIds = new LinkedHashSet<>();

    /** Entities the database rejected; the saved state to return to, or none for a created one. */
    private final Set<Guid> entitiesToRollback = new LinkedHashSet<>();
    private final Map<Guid, CachedEntity> entitiesToRollbackSaved = new LinkedHashMap<>();

    @NotNull
    private Collection<FlushTaskListener> listeners = Collections.emptyList();

    private boolean succeeded;
    @Nullable
    private Throwable exception;
    @Nullable
    private DatabaseErrorCode errorCode;
    @Nullable
    private Throwable invalidDataException;

    public EntitiesFlushTask(int revision) {
        this.revision = revision;
    }

    /**
     * Takes the changes of a transaction; each entity is copied now, so later changes in memory don't
     * reach this task.
     */
    public void addCachedEntities(@NotNull Collection<? extends CachedEntity> created,
                                  @NotNull Map<? extends CachedEntity, ? extends ByValue<? extends CachedEntity>> updatedWithBackups,
                                  @NotNull Collection<? extends CachedEntity> deleted,
                                  @NotNull Collection<? extends CachedEntity> toBumpRevision) {
        for (CachedEntity entity : created) {
            add(entity, entitiesToCreateIds);
        }
        for (Map.Entry<? extends CachedEntity, ? extends ByValue<? extends CachedEntity>> entry : updatedWithBackups.entrySet()) {
            CachedEntity entity = entry.getKey();
            if (!entitiesToCreateIds.contains(entity.getId())) {
                add(entity, entitiesToUpdateIds);
                if (entry.getValue() != null) {
                    entitiesBackup.put(entity.getId(), entry.getValue().value());
                }
            }
        }
        for (CachedEntity entity : deleted) {
            entitiesToCreateIds.remove(entity.getId());
            entitiesToUpdateIds.remove(entity.getId());
            add(entity, entitiesToDeleteIds);
        }
        for (CachedEntity entity : toBumpRevision) {
            if (!entitiesOriginal.containsKey(entity.getId())) {
                add(entity, entitiesToBumpRevisionIds);
            }
        }
    }

    private void add(CachedEntity entity, Set<Guid> ids) {
        Guid id = entity.getId();
        ids.add(id);
        entitiesOriginal.put(id, entity);
        entitiesCloned.put(id, XMLConverter.INSTANCE.deepClone(entity,
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), false, false));
    }

    /**
     * A task that writes the changes saved to a file when an earlier flush failed; the entities read
     * from the file are both the live entities and the copies.
     */
    @NotNull
    public static EntitiesFlushTask fromUnsavedData(@NotNull UnsavedData data) {
        EntitiesFlushTask task = new EntitiesFlushTask(data.getRevision());
        for (CachedEntity entity : data.getEntities()) {
            task.put(entity, task.entitiesToUpdateIds);
        }
        for (CachedEntity entity : data.getDeletedEntities()) {
            task.put(entity, task.entitiesToDeleteIds);
        }
        for (CachedEntity entity : data.getEntitiesToBumpRevision()) {
            task.put(entity, task.entitiesToBumpRevisionIds);
        }
        return task;
    }

    private void put(CachedEntity entity, Set<Guid> ids) {
        ids.add(entity.getId());
        entitiesOriginal.put(entity.getId(), entity);
        entitiesCloned.put(entity.getId(), entity);
    }

    public boolean isEmpty() {
        return entitiesOriginal.isEmpty();
    }

    public int getRevision() {
        return revision;
    }

    public void setListeners(@NotNull Collection<FlushTaskListener> listeners) {
        this.listeners = new ArrayList<>(listeners);
    }

    /**
     * Brings the copies of entities still unsaved from earlier failed tasks into this task and records
     * this task's copies there.
     */
    public void syncBackups(@NotNull Map<Guid, CachedEntity> unsavedEntitiesBackup) {
        for (Map.Entry<Guid, CachedEntity> entry : unsavedEntitiesBackup.entrySet()) {
            if (!entitiesOriginal.containsKey(entry.getKey())) {
                entitiesToUpdateIds.add(entry.getKey());
                entitiesOriginal.put(entry.getKey(), entry.getValue());
                entitiesCloned.put(entry.getKey(), entry.getValue());
            }
        }
        unsavedEntitiesBackup.putAll(entitiesCloned);
    }

    /**
     * Writes the task. A failure is kept on the task (getException) rather than thrown.
     */
    public void execute() {
        long startNanos = System.nanoTime();
        setMessages("started");
        try {
            linkCopies();
            try {
                HibernateSession.exec(() -> {
                    currentDbProcessId = SqlServerHelper.getProcessId(HibernateSession.getJDBCConnection());
                    writeAll(entitiesOriginal.keySet());
                    RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision);
                });
                succeeded = true;
            } catch (Throwable e) {
                DatabaseErrorCode code = HibernateUtil.decodeDatabaseError(e);
                if (code != DatabaseErrorCode.DB_INVALID_DATA) {
                    fail(e, code);
                    return;
                }
                invalidDataException = e;
                LOG.warn.format(e, "Invalid data in flush of revision %d, saving entities one by one", revision);
                executeOneByOne();
            }
            if (succeeded) {
                for (FlushTaskListener listener : listeners) {
                    try {
                        listener.entityFlushTaskDone(this);
                    } catch (RuntimeException e) {
                        LOG.error.format(e, "Flush task listener failed: %s", listener);
                    }
                }
            }
        } finally {
            currentDbProcessId = null;
            setMessages((succeeded ? "finished" : "failed") + " in " + (System.nanoTime() - startNanos) / 1_000_000 + " ms"
                    + (entitiesToRollback.isEmpty() ? "" : ", rejected entities: " + entitiesToRollback.size()));
        }
    }

    /**
     * Points the foreign keys among the copies at the copies, so that Hibernate meets an entity created in
     * this task through the instance it persisted, not through the live one.
     */
    private void linkCopies() {
        ForeignKeysHelper foreignKeys = RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper();
        for (CachedEntity copy : entitiesCloned.values()) {
            foreignKeys.replaceReferencedEntities(copy, referenced -> {
                CachedEntity referencedCopy = entitiesCloned.get(referenced.getId());
                return referencedCopy != null && referencedCopy.getClass() == referenced.getClass() ? referencedCopy : referenced;
            });
        }
    }

    private void executeOneByOne() {
        List<Guid> others = sortByDependencies(entitiesOriginal.keySet());
        List<Guid> order = new ArrayList<>(others);
        order.retainAll(entitiesToDeleteIds);
        Collections.reverse(order);
        others.removeAll(entitiesToDeleteIds);
        order.addAll(others);
        for (Guid id : order) {
            try {
                HibernateSession.exec(() -> writeAll(Collections.singleton(id)));
            } catch (Throwable e) {
                DatabaseErrorCode code = HibernateUtil.decodeDatabaseError(e);
                if (code != DatabaseErrorCode.DB_INVALID_DATA) {
                    fail(e, code);
                    return;
                }
                LOG.error.format(e, "Entity rejected by the database: %s", entitiesCloned.get(id));
                entitiesToRollback.add(id);
                CachedEntity saved = entitiesBackup.get(id);
                if (saved != null) {
                    entitiesToRollbackSaved.put(id, saved);
                }
            }
        }
        try {
            HibernateSession.exec(() -> RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision));
            succeeded = true;
        } catch (Throwable e) {
            fail(e, HibernateUtil.decodeDatabaseError(e));
        }
    }

    private void fail(Throwable e, DatabaseErrorCode code) {
        succeeded = false;
        exception = e;
        errorCode = code;
        LOG.error.format(e, "Flush of revision %d failed: %s", revision, code);
    }

    /**
     * Writes the copies of the given entities in the current session: deletions in reverse dependency
     * order first, then creations, updates and revision bumps in dependency order.
     */
    private void writeAll(Collection<Guid> ids) {
        List<Guid> ordered = sortByDependencies(ids);
        List<Guid> deletions = new ArrayList<>(ordered);
        deletions.retainAll(entitiesToDeleteIds);
        Collections.reverse(deletions);
        for (Guid id : deletions) {
            CachedEntity entity = entitiesCloned.get(id);
            loaderOf(entity).deleteIfExists(entity);
        }
        for (Guid id : ordered) {
            CachedEntity entity = entitiesCloned.get(id);
            if (entitiesToCreateIds.contains(id)) {
                loaderOf(entity).save(entity);
            } else if (entitiesToUpdateIds.contains(id)) {
                loaderOf(entity).updateOrMerge(entity);
            } else if (entitiesToBumpRevisionIds.contains(id)) {
                // the copy of a revision bump carries the id and the revision alone: the stored row keeps its data
                CachedEntity stored = loaderOf(entity).get((Class<CachedEntity>) entity.getClass(), id);
                if (stored != null) {
                    stored.setRevision(entity.getRevision());
                }
            }
        }
    }

    private List<Guid> sortByDependencies(Collection<Guid> ids) {
        List<CachedEntity> entities = new ArrayList<>(ids.size());
        for (Guid id : ids) {
            entities.add(entitiesCloned.get(id));
        }
        if (entities.size() > 1) {
            RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper().sortPersistedEntities(entities, false);
        }
        List<Guid> result = new ArrayList<>(entities.size());
        for (CachedEntity entity : entities) {
            result.add(entity.getId());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static CachedEntityLoader<CachedEntity> loaderOf(CachedEntity entity) {
        return (CachedEntityLoader<CachedEntity>) AllEntityLoaders.getEntityLoader(entity.getClass());
    }

    private void setMessages(String state) {
        lastFlushMessages = String.format("%s Flush of revision %d %s: created %d, updated %d, deleted %d, revision bumped %d",
                DateUtils.DATETIME_ISO_FORMAT.format(new Date()), revision, state, entitiesToCreateIds.size(),
                entitiesToUpdateIds.size(), entitiesToDeleteIds.size(), entitiesToBumpRevisionIds.size());
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * A failure that may pass when the task is written again: a deadlock, a timeout or a lost
     * connection.
     */
    public boolean isMaySucceedOnRetry() {
        return errorCode == DatabaseErrorCode.DB_DEADLOCK_OCCURRED
                || errorCode == DatabaseErrorCode.DB_STATEMENT_TIMEOUT
                || errorCode == DatabaseErrorCode.DB_NO_CONNECTION;
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }

    @Nullable
    public DatabaseErrorCode getErrorCode() {
        return errorCode;
    }

    @Nullable
    public Throwable getInvalidDataException() {
        return invalidDataException;
    }

    @NotNull
    public Set<Guid> getEntitiesToRollback() {
        return Collections.unmodifiableSet(entitiesToRollback);
    }

    @NotNull
    public Map<Guid, CachedEntity> getEntitiesToRollbackSaved() {
        return Collections.unmodifiableMap(entitiesToRollbackSaved);
    }

    @NotNull
    public Set<Guid> getEntitiesToCreateIds() {
        return Collections.unmodifiableSet(entitiesToCreateIds);
    }

    @NotNull
    public Set<Guid> getEntitiesToUpdateIds() {
        return Collections.unmodifiableSet(entitiesToUpdateIds);
    }

    @NotNull
    public Set<Guid> getEntitiesToDeleteIds() {
        return Collections.unmodifiableSet(entitiesToDeleteIds);
    }

    /**
     * The live entity of the task.
     */
    @Nullable
    public CachedEntity getEntity(@NotNull Guid id) {
        return entitiesOriginal.get(id);
    }

    /**
     * The copy of the entity that is written to the database.
     */
    @Nullable
    public CachedEntity getEntityPersistedCopy(@NotNull Guid id) {
        return entitiesCloned.get(id);
    }

    @NotNull
    public Map<Guid, CachedEntity> getEntitiesOriginal() {
        return Collections.unmodifiableMap(entitiesOriginal);
    }

    @NotNull
    public Map<Guid, CachedEntity> getEntitiesCloned() {
        return Collections.unmodifiableMap(entitiesCloned);
    }

    /**
     * The changes of the task, to be saved to a file when they could not be written.
     */
    @NotNull
    public UnsavedData getUnsavedData() {
        UnsavedData data = new UnsavedData(revision);
        data.addEntities(select(entitiesToCreateIds, entitiesToUpdateIds), select(entitiesToDeleteIds),
                select(entitiesToBumpRevisionIds));
        return data;
    }

    @SafeVarargs
    private final List<CachedEntity> select(Set<Guid>... idSets) {
        List<CachedEntity> result = new ArrayList<>();
        for (Set<Guid> ids : idSets) {
            for (Guid id : ids) {
                result.add(entitiesCloned.get(id));
            }
        }
        return result;
    }

    @Nullable
    public static Integer getCurrentDbProcessId() {
        return currentDbProcessId;
    }

    @Nullable
    public static String getLastFlushMessages() {
        return lastFlushMessages;
    }

    @Override
    public String toString() {
        return String.format("EntitiesFlushTask{revision %d: created %d, updated %d, deleted %d, revision bumped %d}",
                revision, entitiesToCreateIds.size(), entitiesToUpdateIds.size(), entitiesToDeleteIds.size(),
                entitiesToBumpRevisionIds.size());
    }
}
