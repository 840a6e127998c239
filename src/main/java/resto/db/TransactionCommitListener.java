/*
 * Called when a transaction commits, with the entities it created, the backups (states before the
 * transaction) of the entities it changed, and the entities it deleted.
 */
package resto.db;

import java.util.Map;
import java.util.Set;

public interface TransactionCommitListener<T> {

    void onCommit(Set<T> created, Map<T, ByValue<T>> backup, Set<T> deleted);
}
