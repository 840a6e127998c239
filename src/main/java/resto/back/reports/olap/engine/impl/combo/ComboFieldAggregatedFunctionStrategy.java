/*
 * Computes a derived field for each report row from the already collapsed values of other fields.
 * collapse yields null on purpose. After the engine has collapsed every strategy, postprocess
 * passes each group row, and each summary row when the builder builds summaries, through one
 * shared DataPostProcessor. That helper gathers one argument per named source strategy:
 * aggregation values come from the row's data and grouping values come from the row key. It then
 * applies the function and stores the result under this strategy in the same row.
 */
package resto.back.reports.olap.engine.impl.combo;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.OlapReportData;
import resto.back.reports.olap.engine.OlapReportGroupKey;
import resto.back.reports.olap.engine.ReportBuilder;

/**
 * Стратегия агрегации по полю, значение которой вычисляется функцией
 * {@link #aggregationFunction} от значений исходных стратегий.
 */
public class ComboFieldAggregatedFunctionStrategy<TProj, TDBResult extends Comparable<TDBResult>, TResult extends Comparable<TResult>>
    extends ComboFieldStrategy<TProj, TDBResult> implements FieldAggregationStrategy<Map<String, TProj>, TDBResult, TResult> {

  /**
   * When null, postprocess leaves all rows untouched, so the null returned by collapse stays in
   * place.
   */
  private Function<Map<String, Object>, TResult> aggregationFunction;

  /**
   * Leaves the function null until setAggregationFunction is called.
   */
  protected ComboFieldAggregatedFunctionStrategy() {
  }

  public ComboFieldAggregatedFunctionStrategy(Function<Map<String, Object>, TResult> aggregationFunction) {
    this.aggregationFunction = aggregationFunction;
  }

  /**
   * В методе collapse функция не выполняется, т.к. для её выполнения нужны
   * свернутые значения других стратегий. Значение вычисляется в методе postprocess.
   *
   * @return {@code null}
   */
  @Override
  public TResult collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<TDBResult> values, boolean isSummary) {
    return null;
  }

  @Override
  public void postprocess(ReportBuilder reportBuilder, OlapReportData processingData) {
    // The parent's postprocessing runs first, before this strategy's own values are filled in.
    super.postprocess(reportBuilder, processingData);
    // One processor serves every row, and its argument map is cleared on each call, so rows must
    // be handled one after another.
    DataPostProcessor postProcessor = new DataPostProcessor();

    if (getAggregationFunction() != null) {
      // The key items of each group row supply the values for grouping-strategy arguments.
      for (OlapReportGroupKey groupKey : processingData.groupKeySet()) {
        postProcessor.process(groupKey.getKeyItems(), processingData.getData(groupKey));
      }
      // Summary rows get the same computation only when the builder is building them.
      if (reportBuilder.isBuildSummary()) {
        for (OlapReportGroupKey summaryKey : processingData.summaryKeySet()) {
          postProcessor.process(summaryKey.getKeyItems(), processingData.getSummary(summaryKey));
        }
      }
    }
  }

  @NotThreadSafe
  private class DataPostProcessor {
    /**
     * Sized from the source strategies map once, when the processor is created.
     */
    final Map<String, Object> aggregationArgumentMap = Maps.newHashMapWithExpectedSize(getSourceStrategiesMap().size());

    private void process(@NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Multimap<FieldAggregationStrategy, Comparable> aggregatedData) {
      // Clearing drops the previous row's arguments so that none leak into this row.
      aggregationArgumentMap.clear();
      // мапим аргументы функции по названиям полей
      for (Map.Entry<String, FieldStrategy> sourceStrategyEntry : getSourceStrategiesMap().entrySet()) {
        FieldStrategy sourceStrategy = sourceStrategyEntry.getValue();
        String functionParamName = sourceStrategyEntry.getKey();
        // Source strategies of any other kind add no argument at all, so the function sees no key
        // for them.
        if (sourceStrategy instanceof FieldAggregationStrategy) {
          // берём первое свернутое значение стратегии агрегации
          FieldAggregationStrategy aggregationStrategy = (FieldAggregationStrategy) sourceStrategy;
          // Only the first value stored for the strategy is used; a missing or empty collection
          // becomes a null argument.
          Collection<Comparable> srcValues = aggregatedData.get(aggregationStrategy);
          aggregationArgumentMap.put(
                  functionParamName,
                  srcValues != null && !srcValues.isEmpty() ?
                          srcValues.iterator().next() :
                          null
          );
        } else if (sourceStrategy instanceof FieldGroupStrategy) {
          // значение поля группировки берём из ключа группы
          FieldGroupStrategy strategy = (FieldGroupStrategy) sourceStrategy;
          aggregationArgumentMap.put(
                  functionParamName,
                  groupKey.get(strategy)
          );
        }
      }

      // Replaces whatever this strategy holds in the row with the single function result. For
      // example, with sources "sum" and "cnt" holding 120 and 4 and a function that divides them,
      // the map is {sum=120, cnt=4} and 30 is stored.
      aggregatedData.replaceValues(
              ComboFieldAggregatedFunctionStrategy.this,
              Collections.singleton((Comparable) getAggregationFunction().apply(aggregationArgumentMap))
      );
    }
  }

  public Function<Map<String, Object>, TResult> getAggregationFunction() {
    return aggregationFunction;
  }

  public void setAggregationFunction(Function<Map<String, Object>, TResult> aggregationFunction) {
    this.aggregationFunction = aggregationFunction;
  }
}
