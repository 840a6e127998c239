/*
 * Processes a table in parts: splitAndProcess cuts the rows into batches by some criterion and hands
 * each batch to the batch processor, committing after each batch when asked to.
 */
package resto.db.splitters;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

public interface QuerySplitter<BatchProcessor> {

    void splitAndProcess(@NotNull Connection connection, @NotNull BatchProcessor batchProcessor);
}
