/*
 * Processes the rows of a batch of documents, given by their ids.
 */
package resto.db.splitters;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

@FunctionalInterface
public interface DocumentBatchProcessor {

    void processBatch(@NotNull List<Guid> documentIds);
}
