/*
 * Told about each flush task after it has run.
 */
package resto.db;

public interface FlushTaskListener {

    void entityFlushTaskDone(EntitiesFlushTask task);
}
