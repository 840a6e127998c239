/*
 * Filters of the purchases deviations report: the kinds of deviation of a delivery from its
 * order (date, amount, price), and the orders with nothing received or with no deviation at all.
 */
package resto.edi.deviationsreport;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import com.google.common.collect.Sets;

import resto.db.DataClass;

@DataClass
public enum OrderDeviationType {

    // отклонение по дате поставки
    DATE,

    // отклонение по количеству
    AMOUNT,

    // отклонение по цене
    PRICE,

    // ничего не получено
    NO_RECEIVES,

    // получено без отклонений
    NO_DEVIATIONS;

    /**
     * Виды отклонений, которые проверяются по строкам отчета.
     */
    public static final Set<OrderDeviationType> DEVIATION_TYPES = Sets.immutableEnumSet(EnumSet.of(DATE, AMOUNT, PRICE));

    /**
     * Пустой фильтр (null или без элементов) не ограничивает отчет.
     */
    public static boolean isEmpty(@Nullable Collection<OrderDeviationType> deviationFilter) {
        return deviationFilter == null || deviationFilter.isEmpty();
    }
}
