/*
 * Sets the lastModifyNode column of Replicatable entities as they are written to the database.
 * processWith stores a function in a transaction-local slot, and a database listener consults that
 * slot when an entity is saved or flushed dirty. The listener is added in initialize and removed
 * in uninitialize, so the rewrite takes effect only between those two calls. processWith must be
 * called inside the transaction whose writes it should affect.
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import java.io.Serializable;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.type.Type;

import resto.config.ServerComponent;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.SyncEntityToDbListener;
import resto.db.TransactionLocal;
import resto.replication.Replicatable;
import resto.utils.log4j.RestoLogger;

/**
 * Устанавливает значение lastModifyNode при сохранении объектов в базу.
 *
 * Значение берётся из функции, переданной в {@link SpecificModifyingNodeTemplate#processWith} в рамках текущей транзакции.
 */
@ThreadSafe
public class DbModifyingNodeManager implements ServerComponent, SpecificModifyingNodeTemplate {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Created in initialize, so it exists only after the component has been initialized.
     */
    private EntityManagerEventListener eventListener;
    private final DbEntityManager entityManager;

    /**
     * Holds the function per transaction, so each transaction sees only the function its own
     * processWith call set.
     */
    private final TransactionLocal<Function<Guid, Guid>> txLocalLastModifyNodeFunction;

    public DbModifyingNodeManager(DbEntityManager entityManager) {
        this.entityManager = entityManager;
        this.txLocalLastModifyNodeFunction = entityManager.newTransactionLocal("DbModifyingNodeManager.txLocalLastModifyNodeFunction");
    }

    @Override
    public void initialize() {
        eventListener = new EntityManagerEventListener();
        entityManager.addDbListener(eventListener);
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Subscribed %s on %s", this, entityManager));
    }

    @Override
    public void uninitialize() {
        entityManager.removeDbListener(eventListener);
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Unsubscribed %s from %s", this, entityManager));
    }

    private class EntityManagerEventListener implements SyncEntityToDbListener {

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // The returned flag reports whether the state array was modified.
            return changeLastModifyNode(entity, state, propertyNames);
        }

        @Override
        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            return changeLastModifyNode(entity, currentState, propertyNames);
        }

        @Override
        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Nothing to do
        }

        /**
         * Scans the property names for "lastModifyNode" and writes the function's result for the
         * entity id into the matching state slot. For example, names ["name","lastModifyNode"] set
         * state[1] to the function's result and return true. Entities that are not Replicatable,
         * or that lack the property, return false and are left untouched.
         */
        private boolean changeLastModifyNode(Object entity, Object[] state, String[] propertyNames) {
            boolean wasStateModified = false;

            Function<Guid, Guid> lastModifyNodeFunction = txLocalLastModifyNodeFunction.get();

            if (entity instanceof Replicatable) {
                Replicatable replicatable = (Replicatable) entity;

                for (int i = 0; i < propertyNames.length; i++) {
                    if ("lastModifyNode".equals(propertyNames[i])) {
                        // When no function has been set in this transaction, the column is written
                        // as null rather than left with its old value.
                        Guid lastModifyNodeId = lastModifyNodeFunction == null ? null : lastModifyNodeFunction.apply(replicatable.getId());
                        state[i] = lastModifyNodeId;
                        if (LOG.isTraceEnabled())
                            LOG.trace(String.format("changed DB lastModifyNode to %s for %s", state[i], replicatable));
                        wasStateModified = true;
                    }
                }
            }
            return wasStateModified;
        }
    }

    @Override
    public void processWith(Runnable task, Function<Guid, Guid> lastModifyNodeFunction) {
        // The function is set before the task runs so that every flush inside the task sees it; it
        // is not cleared afterwards, so it stays in effect for the rest of the transaction.
        txLocalLastModifyNodeFunction.set(lastModifyNodeFunction);
        task.run();
    }
}
