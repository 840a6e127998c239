/*
 * Hibernate interceptor that gives every replicatable entity saved or dirty-flushed in a
 * transaction one shared revision and clears its lastModifyNode. The revision is fetched lazily
 * from RevisionManager. It is reported committed after each flush and after commit, invalidated
 * after any other completion, and invalidated by close if neither happened. Cached entities seen
 * by save, flush-dirty and delete are collected into sets and passed to the statistics service
 * after commit. close clears those sets but never resets the revision.
 */
package resto.db.hibernate;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityStatisticCollectorService;
import resto.db.revisions.RevisionManager;
import resto.replication.Replicatable;
import resto.utils.log4j.RestoLogger;

/**
 * Перехватчик persist/update для установки ревизии.
 * Одно общую ревизию для всех измененных/сохраненных сущностей на время транзакции
 */
public class RevisionUpdateInterceptor extends DirtyCheckInterceptor implements AutoCloseable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * -1 means no revision has been taken yet. Other checks test revision > 0, so a value of 0
     * would also count as none.
     */
    private int revision = -1;

    /**
     * Флаг того что изменения инвалидации или окончания ревизии уже отправлены
     */
    private boolean revisionHandled = false;

    // Уникальные списки созданных, измененных и удаленных кэшируемых сущностей
    private final Set<CachedEntity> entitiesToCreate = new HashSet<>();
    private final Set<CachedEntity> entitiesToUpdate = new HashSet<>();
    private final Set<CachedEntity> entitiesToDelete = new HashSet<>();

    public RevisionUpdateInterceptor() {
        super(true, null);
    }

    /**
     * После транзакции посылаем уведомление об изменении или инвалидацию ревизии
     */
    @Override
    public void afterTransactionCompletion(Transaction tx) {
        super.afterTransactionCompletion(tx);
        // On commit the revision is confirmed and statistics are recorded. Any other status
        // invalidates the revision, if one was taken.
        if (tx.getStatus() == TransactionStatus.COMMITTED) {
            flushRevision();

            // Регистрируем факт проведения транзакции
            RestoServiceLocator.
                    get(EntityStatisticCollectorService.class).
                    collectStatistic(entitiesToCreate, entitiesToUpdate, entitiesToDelete);
        } else if (revision > 0) {
            // Marks the revision as handled so close does not invalidate it a second time.
            revisionHandled = true;
            RestoServiceLocator.get(RevisionManager.class).invalidateRevision(revision);
        }
    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        super.beforeTransactionCompletion(tx);
        EntitiesDatabaseSynchronizer s = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        // getRevision requests a new revision if none exists, so even a transaction with no
        // replicatable writes reserves one here. afterTransactionCompletion then confirms or
        // invalidates it.
        s.updateLastBypassedRevision(getRevision());
    }

    @Override
    public void postFlush(Iterator entities) {
        super.postFlush(entities);
        // revisionIsCommitted can be called several times for one revision: after each flush and
        // again after commit.
        flushRevision();
    }

    private void flushRevision() {
        if (revision > 0) {
            revisionHandled = true;
            RestoServiceLocator.get(RevisionManager.class).revisionIsCommitted(revision);
        }
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("onSave(%s)", entity));
        }

        collectCachedEntity(entity, entitiesToCreate);
        // Returning true tells Hibernate the state array was changed, so the new revision and the
        // null lastModifyNode are written.
        return updateRevision(entity, state, propertyNames);
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("onFlushDirty(%s)", entity));
        }

        collectCachedEntity(entity, entitiesToUpdate);
        return updateRevision(entity, currentState, propertyNames);
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Deletes are only recorded, and no revision is stamped on a deleted entity.
        collectCachedEntity(entity, entitiesToDelete);
    }

    private static void collectCachedEntity(Object entity, Set<CachedEntity> entities) {
        if(entity instanceof CachedEntity) {
            entities.add((CachedEntity) entity);
        }
    }

    private boolean updateRevision(Object entity, Object[] state, String[] propertyNames) {
        // Non-replicatable entities never call getRevision, so they never cause a revision to be
        // allocated.
        if (entity instanceof Replicatable) {
            return updateRevision(entity, state, propertyNames, getRevision());
        }
        return false;
    }

    /**
     * Edits currentState in place by matching the property names "revision" and "lastModifyNode",
     * and returns true if either was found. For example, names [name, revision] with revision 42
     * set state[1] to 42 and return true. A property list with neither name returns false and
     * changes nothing.
     */
    public static boolean updateRevision(Object entity, Object[] currentState, String[] propertyNames, int revision) {
        boolean updated = false;
        for (int i = 0; i < propertyNames.length; i++) {
            if ("revision".equals(propertyNames[i])) {
                currentState[i] = revision;
                if (LOG.isTraceEnabled())
                    LOG.trace(String.format("changed revision %s in DB state of %s", currentState[i], entity));

                updated = true;
            }

            if("lastModifyNode".equals(propertyNames[i])) {
                // Сбрасываем узел последнего изменения
                currentState[i] = null;
                updated = true;
            }
        }
        return updated;
    }

    private int getRevision() {
        if (revision < 0) {
            RevisionManager revisionManager = RestoServiceLocator.get(RevisionManager.class);
            revision = revisionManager.getNewRevision();
        }

        return revision;
    }

    @SuppressWarnings("ConstantConditions") // previousState is marked @Nullable
    @Override
    @Nullable
    public int[] findDirty(Object entity, Serializable id, Object[] currentState, @Nullable Object[] previousState, String[] propertyNames, Type[] types) {
        return super.findDirty(entity, id, currentState, previousState, propertyNames, types);
    }

    @Override
    public void close() {
        // Only a taken revision that was neither confirmed nor invalidated is invalidated here,
        // for example when completion callbacks never ran.
        if (revision > 0 && !revisionHandled) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Transaction aborted for revision %d", revision));

            RevisionManager revisionManager = RestoServiceLocator.get(RevisionManager.class);
            revisionManager.invalidateRevision(revision);
        }

        entitiesToCreate.clear();
        entitiesToUpdate.clear();
        entitiesToDelete.clear();
    }
}
