/*
 * Supplies the values that a filter on a report field can offer, and the inverse function that
 * maps a chosen value back to the raw values stored in the queried property.
 */
package resto.back.reports.olap.engine;

import com.google.common.base.Function;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Поставщик значений для фильтрации.
 *
 * @param <T> фильтруемый тип
 * @param <E> тип сырого значения
 */
public interface FilteringValuesProvider<T, E> {

    /**
     * Whether the values given for this revision are still current.
     */
    boolean isActual(int revision);

    Collection<T> getValues(ReportBuilder reportBuilder, int revision);

    /**
     * Maps a filter value to the raw values that produce it, or null when no such mapping exists.
     */
    @Nullable
    Function<T, Collection<E>> getInverseFunction();
}
