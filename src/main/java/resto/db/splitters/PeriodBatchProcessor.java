/*
 * Processes the rows of one period, a half-open range of days.
 */
package resto.db.splitters;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PeriodBatchProcessor {

    void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive);
}
