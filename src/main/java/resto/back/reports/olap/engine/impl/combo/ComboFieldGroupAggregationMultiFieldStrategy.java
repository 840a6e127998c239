/*
 * Collapses a group's rows, each a map from parameter name to value, by passing whole row maps to
 * a collection aggregator after dropping repeats. Two rows count as repeats when they agree on
 * every key listed in the inherited identityParams, and the first such row in the input's order is
 * kept. Unlike its parent, it does not use the gate function or the single-value aggregator. It
 * hands the aggregator full rows, identity keys included.
 */
package resto.back.reports.olap.engine.impl.combo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.utils.CollectionAggregator;

/**
 * Стратегия группировки и агрегации значений по полю, сворачивающая сгруппированные значения
 * агрегатором {@link #multiFieldAggregator}.
 * <p>
 * Из строк с одинаковыми значениями параметров identityParams в агрегатор попадает только первая;
 * в агрегатор передаются мапы всех значений таких строк.
 * </p>
 *
 * @see ComboFieldGroupAggregationStrategy
 */
public class ComboFieldGroupAggregationMultiFieldStrategy<TProj, TDBResult extends Comparable<TDBResult>, TResult extends Comparable<TResult>>
    extends ComboFieldGroupAggregationStrategy<TProj, TDBResult, TResult> {

  /**
   * Агрегатор, принимающий на вход коллекцию мап значений для каждой уникальной строки.
   */
  @NotNull
  private CollectionAggregator<Map<String,Comparable<?>>, TResult> multiFieldAggregator;

  @Override
  public TResult collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<TDBResult> values, boolean isSummary) {
    Set<Map<String, Comparable<?>>> usedIdentifiers = Sets.newHashSet();
    Collection<Map<String, Comparable<?>>> aggregationValues = Lists.newArrayList();
    for (TDBResult v : values) {
      // Each value must really be a map at run time; the cast is unchecked.
      Map<String, Comparable<?>> valuesMap = (Map<String, Comparable<?>>) v;
      Map<String, Comparable<?>> idMap = new HashMap<>();
      for (Map.Entry<String, Comparable<?>> entry : valuesMap.entrySet()) {
        String key = entry.getKey();
        Comparable<?> value = entry.getValue();
        // Keys not listed in identityParams are left out of the identity.
        if (identityParams.contains(key)) {
          idMap.put(key, value);
        }
      }
      // Identities are compared as maps by equality. With identityParams [order], rows {order=1,
      // sum=10}, {order=1, sum=12} and {order=2, sum=5} give the aggregator the first and third
      // rows. A row with none of the identity keys has an empty identity, so only the first such
      // row survives.
      if (usedIdentifiers.contains(idMap)) {
        //такая строка уже рассматривалась, ее добавлять в агрегатор не нужно
        continue;
      }
      usedIdentifiers.add(idMap);
      aggregationValues.add(valuesMap);
    }
    return multiFieldAggregator.aggregate(aggregationValues);
  }

  /**
   * @return Агрегатор мап значений строк.
   */
  @NotNull
  public CollectionAggregator<Map<String, Comparable<?>>, TResult> getMultiFieldAggregator() {
    return multiFieldAggregator;
  }

  public void setMultiFieldAggregator(@NotNull CollectionAggregator<Map<String, Comparable<?>>, TResult> multiFieldAggregator) {
    this.multiFieldAggregator = multiFieldAggregator;
  }
}
