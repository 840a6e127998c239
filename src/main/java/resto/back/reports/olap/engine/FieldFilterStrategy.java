/*
 * A strategy that filters report rows by the field's value: as a query criterion, as an in-memory
 * predicate over fetched rows, or both. It also tells how many query parameters its criterion
 * takes and which values the filter can offer.
 */
package resto.back.reports.olap.engine;

import com.google.common.base.Predicate;

import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Стратегия фильтрации по полю.
 */
public interface FieldFilterStrategy<TProj, TResult extends Comparable, TCriteria extends FilterCriteria<TResult>>
        extends FieldStrategy<TProj, TResult> {

    /**
     * Критерий запроса для фильтра или null, если фильтр в запросе не применяется.
     */
    @Nullable
    Criterion createCriterion(TCriteria criteria);

    /**
     * Количество параметров запроса, которые добавит {@link #createCriterion}.
     */
    int getCriterionParametersCount(@NotNull ReportBuilder reportBuilder, @NotNull TCriteria criteria);

    /**
     * Фильтр обязан выполняться в запросе.
     */
    boolean isQueryFilterRequired();

    /**
     * Фильтр обязан выполняться в памяти.
     */
    boolean isInMemoryFilterRequired();

    /**
     * Predicate over a primary data row, or null when there is nothing to filter in memory.
     */
    @Nullable
    Predicate<Map<FieldStrategy, Object>> createInMemoryFilter(@NotNull ReportBuilder reportBuilder, @NotNull TCriteria criteria);

    @Nullable
    FilteringValuesProvider<TResult, TProj> getFilteringValuesProvider();

    /**
     * Builds the values provider of the filter once the report config is complete.
     */
    void initFilteringValuesProvider();
}
