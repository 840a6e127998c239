/*
 * Supplies a fixed set of filter values that is always reported as current. It can also hold an
 * inverse function that maps each filter value back to the raw values it was made from.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;

/**
 * Реализация провайдера фильтруемых значений по умолчанию. Используется
 * когда требуется жёстко зашить набор значений внутрь фильтра
 *
 * @param <T> фильтруемый тип
 * @param <E> тип сырого результата
 */
public class ConstantFilteringValuesProvider<T extends Comparable<?>, E> implements FilteringValuesProvider<T, E> {
    private Set<T> values;
    private Function<T, Collection<E>> inverseFunction;

    public ConstantFilteringValuesProvider() {
        // Starts with no values, and the inverse function stays null until setInverseFunction is
        // called.
        this.values = Collections.emptySet();
    }

    public ConstantFilteringValuesProvider(Set<T> values) {
        // Wrapped as an unmodifiable view, so callers of getValues cannot change it through the
        // result.
        this.values = Collections.unmodifiableSet(values);
    }

    /**
     * Example: raw values a1, a2 and b1 with a transform taking the first letter give values {a,
     * b}, and the inverse maps a to {a1, a2}. Raw values that map to the same value are merged.
     */
    public ConstantFilteringValuesProvider(Iterable<E> values, Function<E, T> valuesTransformFunction) {
        this.values = Sets.newHashSet();
        final Multimap<T, E> valueMap = HashMultimap.create();
        for (E srcValue : values) {
            T resultValue = valuesTransformFunction.apply(srcValue);
            this.values.add(resultValue);
            valueMap.put(resultValue, srcValue);
        }
        // HashMultimap.get returns an empty collection for a value that was never produced, never
        // null.
        inverseFunction = valueMap::get;
    }

    @Override
    public boolean isActual(int lastUpdateNumber) {
        // The values change only through setValues, so the update number is ignored.
        return true;
    }

    @Override
    public Collection<T> getValues(ReportBuilder builder, int lastUpdateNumber) {
        // The builder and update number do not affect the result.
        return getValues();
    }

    @Override
    public Function<T, Collection<E>> getInverseFunction() {
        return inverseFunction;
    }

    public Set<T> getValues() {
        return values;
    }

    public void setValues(Set<T> values) {
        this.values = values;
    }

    public void setInverseFunction(Function<T, Collection<E>> inverseFunction) {
        this.inverseFunction = inverseFunction;
    }
}
