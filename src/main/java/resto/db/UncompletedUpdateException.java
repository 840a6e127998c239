/*
 * Reports entities whose onUpdating calls were not all matched by onUpdated when a transaction
 * commits.
 */
package resto.db;

import com.google.common.collect.Multiset;

import org.jetbrains.annotations.NotNull;

public class UncompletedUpdateException extends TransactionIsolationException {
    public UncompletedUpdateException(@NotNull TransactionIsolationCheckMode mode,
                                      @NotNull Multiset<?> updateCounters) {
        // size counts every open updating, so one entity left unfinished after two updating calls
        // gives 2, while the element set lists it once.
        super(String.format(
                "Updates were not completed for %d entities (transaction-isolation-check-mode=%s): %s",
                updateCounters.size(),
                mode,
                updateCounters.elementSet()));
    }
}
