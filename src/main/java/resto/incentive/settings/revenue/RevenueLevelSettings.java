/*
 * Settings of a reward by revenue level: besides what is counted for the reward, the cost each
 * item adds to the revenue and the filters an item must pass to count towards the revenue.
 */
package resto.incentive.settings.revenue;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.settings.TimeAndValueSettings;

public abstract class RevenueLevelSettings<T> extends TimeAndValueSettings<T> {

    /**
     * Функция получения стоимости для выручки.
     */
    @NotNull
    private final ItemFunction<T, BigDecimal> costFunction;

    /**
     * Фильтры объектов учета выручки.
     */
    @NotNull
    private final List<IncentiveItemFilter<T>> revenueItemFilters;

    protected RevenueLevelSettings(@NotNull List<IncentiveItemFilter<T>> incentiveItemFilters,
                                   @NotNull ItemFunction<T, BigDecimal> valueFunction,
                                   @NotNull Function<T, Date> timeFunction,
                                   @NotNull ItemFunction<T, BigDecimal> costFunction,
                                   @NotNull List<IncentiveItemFilter<T>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction);
        this.costFunction = costFunction;
        this.revenueItemFilters = revenueItemFilters;
    }

    @NotNull
    public ItemFunction<T, BigDecimal> getCostFunction() {
        return costFunction;
    }

    @NotNull
    public List<IncentiveItemFilter<T>> getRevenueItemFilters() {
        return revenueItemFilters;
    }
}
