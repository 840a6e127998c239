/*
 * Told by the database entity manager's Hibernate interceptor when an entity is inserted, flushed
 * with changes or deleted; onSave and onFlushDirty return true when they changed the state array.
 */
package resto.db;

import java.io.Serializable;

import org.hibernate.type.Type;

public interface SyncEntityToDbListener {

    boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);

    boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                         String[] propertyNames, Type[] types);

    void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);
}
