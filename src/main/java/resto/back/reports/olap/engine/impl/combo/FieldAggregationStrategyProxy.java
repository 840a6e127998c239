/*
 * Aggregates a field whose query projection is borrowed from another strategy of the same report,
 * found by id. contextPrepare looks that strategy up in the report configuration, getProjection
 * then delegates to it, and collapse folds the returned values with the configured aggregator.
 * contextPrepare must run before getProjection, because the borrowed strategy stays unset until
 * then.
 */
package resto.back.reports.olap.engine.impl.combo;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregator;
import resto.utils.ColumnType;
import resto.utils.Functions;

/**
 * Стратегия агрегации, берущая проекцию у базовой стратегии (по {@link #basicStrategyId})
 * и сворачивающая её значения агрегатором {@link #aggregator}.
 */
public class FieldAggregationStrategyProxy<TProj, TDBResult extends Comparable<TDBResult>, TResult extends Comparable<TResult>>
    extends AbstractFieldStrategy<TProj, TDBResult, Field> implements FieldAggregationStrategy<TProj, TDBResult, TResult> {

  /**
   * Идентификатор базовой стратегии.
   */
  private String basicStrategyId;
  /**
   * Стратегия для заданного {@link #basicStrategyId}
   */
  private FieldStrategy<TProj, TDBResult> basicFieldStrategy;

  /**
   * Функция свертки.
   */
  private Aggregator<TDBResult, TResult> aggregator;

  /**
   * Leaves the id, aggregator and base strategy unset for the setters to fill.
   */
  protected FieldAggregationStrategyProxy() {
  }

  public FieldAggregationStrategyProxy(String id, Field field, ColumnType columnType,
                                       @Nullable Class<TDBResult> enumClass, String basicStrategyId,
                                       Aggregator<TDBResult, TResult> aggregator) {
    // The enum class may be null.
    super(id, field, columnType, enumClass);
    this.basicStrategyId = basicStrategyId;
    this.aggregator = aggregator;
  }

  public String getBasicStrategyId() {
    return basicStrategyId;
  }

  public void setBasicStrategyId(String basicStrategyId) {
    this.basicStrategyId = basicStrategyId;
  }

  /**
   * Null until contextPrepare has run.
   */
  public FieldStrategy<TProj, TDBResult> getBasicStrategy() {
    return basicFieldStrategy;
  }

  /**
   * @return Функция свертки.
   */
  public Aggregator<TDBResult, TResult> getAggregator() {
    return aggregator;
  }

  public void setAggregator(Aggregator<TDBResult, TResult> aggregator) {
    this.aggregator = aggregator;
  }

  @Override
  public TResult collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<TDBResult> values, boolean isSummary) {
    // A null collection yields the aggregator's empty value; otherwise all values are passed to
    // Functions.aggregate with this aggregator.
    return values != null ? (TResult) Functions.aggregate(values, aggregator) : (TResult) aggregator.emptyValue();
  }

  @Override
  public void contextPrepare(ReportBuilder reportBuilder) {
    // Parent preparation runs first. The base strategy is then looked up by basicStrategyId and
    // kept until the next call, so a later change of the id takes effect only after contextPrepare
    // runs again.
    super.contextPrepare(reportBuilder);
    // Базовую стратегию находим по идентификатору среди стратегий отчета
    basicFieldStrategy = reportBuilder.getReportConfig().getStrategiesMap(FieldStrategy.class).get(getBasicStrategyId());
  }

  @Override
  public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
    // Builds no projection of its own; it returns whatever the base strategy builds.
    return getBasicStrategy().getProjection(reportBuilder);
  }
}
