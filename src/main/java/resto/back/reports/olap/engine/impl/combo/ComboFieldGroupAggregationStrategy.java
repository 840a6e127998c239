/*
 * Collapses a group's rows, each a map from parameter name to value, to one result in three steps.
 * First, each row is split into identity keys, named by identityParams, and the remaining data
 * keys, and rows whose identity part repeats an earlier row are skipped. Next, the gate function
 * picks one value out of the data part of each kept row. Last, the aggregator folds the picked
 * values into the result.
 */
package resto.back.reports.olap.engine.impl.combo;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.utils.CollectionAggregator;

/**
 * identityParams is protected so the multi-field subclass can read it, and both collapse
 * implementations expect it to be set.
 */
public class ComboFieldGroupAggregationStrategy<TProj, TDBResult extends Comparable<TDBResult>, TResult extends Comparable<TResult>>
    extends ComboFieldAggregatedFunctionStrategy<TProj, TDBResult, TResult> {
  /**
   * Имена параметров, по значениям которых определяются повторяющиеся строки.<br>
   * Из повторяющихся строк в свертку попадает только первая.
   */
  protected Collection<String> identityParams;

  /**
   * Функция, выбирающая из остальных значений строки значение для агрегации.
   * По умолчанию берется первое значение.
   */
  private Function<Map<String, Comparable<?>>, Comparable<?>> aggregationGateFunction = new Function<Map<String, Comparable<?>>, Comparable<?>>() {
    @Override
    public Comparable<?> apply(@Nullable Map<String, Comparable<?>> valuesMap) {
      // The default returns the data map's first value in its iteration order, or null for an
      // empty map; with a single data key, that is simply its value.
      return !valuesMap.isEmpty() ? valuesMap.values().iterator().next() : null;
    }
  };

  /**
   * Агрегатор отобранных значений.
   */
  private CollectionAggregator<Comparable<?>, TResult> aggregator;

  /**
   * Сворачивает значения группы: из строк с одинаковыми значениями identityParams берется
   * только первая, из неё функцией aggregationGateFunction выбирается значение,
   * и отобранные значения сворачиваются агрегатором.
   *
   * @param groupKey Группировочные значения.
   * @param values   Значения. Каждое значение - мапа из имени параметра в его значение.
   * @param isSummary {@code true}, если свертываются суммарные значения, иначе
   *                  {@code false}.
   * @return Свернутое значение.
   */
  @Override
  public TResult collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<TDBResult> values, boolean isSummary) {
    // The set holds the identity maps already seen in this group, and the list holds one gated
    // value per kept row.
    Set<Map<String, Comparable<?>>> usedIdentifiers = Sets.newHashSet();
    Collection<Comparable<?>> aggregationValues = Lists.newArrayList();
    for (TDBResult v : values) {
      Map<String, Comparable<?>> valuesMap = (Map<String, Comparable<?>>) v;
      Map<String, Comparable<?>> idMap = new HashMap<>();
      // Identity keys go only to idMap, so the gate function never sees them.
      Map<String, Comparable<?>> dataMap = new HashMap<>();
      for (Map.Entry<String, Comparable<?>> entry : valuesMap.entrySet()) {
        String key = entry.getKey();
        Comparable<?> value = entry.getValue();
        if (identityParams.contains(key)) {
          idMap.put(key, value);
        } else {
          dataMap.put(key, value);
        }
      }
      // Repeats are detected by map equality, and the first row in the input's order wins.
      if (usedIdentifiers.contains(idMap)) {
        //такая строка уже рассматривалась, ее добавлять в агрегатор не нужно
        continue;
      }
      usedIdentifiers.add(idMap);
      // With identityParams [docId], rows {docId=7, amount=3}, {docId=7, amount=3} and {docId=8,
      // amount=2} yield the values 3 and 2. A null returned by the gate is added as is.
      aggregationValues.add(aggregationGateFunction.apply(dataMap));
    }
    return aggregator.aggregate(aggregationValues);
  }

  public Collection<String> getIdentityParams() {
    return identityParams;
  }

  public void setIdentityParams(Collection<String> identityParams) {
    this.identityParams = identityParams;
  }

  public Function<Map<String, Comparable<?>>, Comparable<?>> getAggregationGateFunction() {
    return aggregationGateFunction;
  }

  public void setAggregationGateFunction(Function<Map<String, Comparable<?>>, Comparable<?>> aggregationGateFunction) {
    this.aggregationGateFunction = aggregationGateFunction;
  }

  /**
   * @return Агрегатор отобранных значений.
   */
  public CollectionAggregator<Comparable<?>, TResult> getAggregator() {
    return aggregator;
  }

  public void setAggregator(CollectionAggregator<Comparable<?>, TResult> aggregator) {
    this.aggregator = aggregator;
  }
}
