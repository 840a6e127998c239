/*
 * A strategy that aggregates the field's values: collapse turns the values gathered for one data
 * or summary cell into the cell's single value.
 */
package resto.back.reports.olap.engine;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Стратегия агрегации по полю.
 *
 * @param <TProj>      тип значения, прочитанного по проекции
 * @param <TResult>    тип значения поля в строке первичных данных
 * @param <TCollapsed> тип свернутого значения ячейки отчета
 */
public interface FieldAggregationStrategy<TProj, TResult extends Comparable, TCollapsed extends Comparable> extends FieldStrategy<TProj, TResult> {

    /**
     * Сворачивает значения ячейки отчета.
     *
     * @param groupKey  значения группировок ячейки
     * @param values    значения строк, попавших в ячейку
     * @param isSummary true для ячеек итогов
     */
    @Nullable
    TCollapsed collapse(@NotNull ReportBuilder reportBuilder,
                        @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
                        @NotNull Collection<TResult> values,
                        boolean isSummary);
}
