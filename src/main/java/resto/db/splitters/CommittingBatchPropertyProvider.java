/*
 * Tells a query splitter whether the batches over a table are each committed on their own or all run
 * in one transaction.
 */
package resto.db.splitters;

import org.jetbrains.annotations.NotNull;

public interface CommittingBatchPropertyProvider {

    boolean shouldCommitEachBatch(@NotNull String tableName);
}
