/*
 * What a calculator counts for an incentive program: which items of a context it takes, the
 * filters an item must pass, the value each item contributes and the moment each item happened.
 * initContext prepares a context for the program; these settings need nothing beyond the
 * session's sales.
 */
package resto.incentive.settings;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;

public abstract class TimeAndValueSettings<T> {

    @NotNull
    private final List<IncentiveItemFilter<T>> filters;
    @NotNull
    private final ItemFunction<T, BigDecimal> valueFunction;
    @NotNull
    private final Function<T, Date> timeFunction;

    protected TimeAndValueSettings(@NotNull List<IncentiveItemFilter<T>> filters,
                                   @NotNull ItemFunction<T, BigDecimal> valueFunction,
                                   @NotNull Function<T, Date> timeFunction) {
        this.filters = filters;
        this.valueFunction = valueFunction;
        this.timeFunction = timeFunction;
    }

    /**
     * Объекты учета контекста.
     */
    public abstract Collection<T> getItemsFromContext(CalculationContext context);

    @NotNull
    public List<IncentiveItemFilter<T>> getFilters() {
        return filters;
    }

    @NotNull
    public ItemFunction<T, BigDecimal> getValueFunction() {
        return valueFunction;
    }

    @NotNull
    public Function<T, Date> getTimeFunction() {
        return timeFunction;
    }

    /**
     * Prepares the context for the program's calculation.
     */
    public void initContext(@NotNull IncentiveProgram program, @NotNull CalculationContext context, boolean loadDataFromDb) {
        // the session's sales are all these settings need
    }
}
