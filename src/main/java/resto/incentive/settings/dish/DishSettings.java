/*
 * Settings for progressive keys over dish sale events. The constructor hands the filters, value
 * function and time function unchanged to TimeAndValueSettings, and the class only decides which
 * events of a CalculationContext are evaluated.
 */
package resto.incentive.settings.dish;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Настройки прогрессивных ключей для блюд
 */
public class DishSettings extends TimeAndValueSettings<CalculationItemSaleEvent> {
    public DishSettings(List<IncentiveItemFilter<CalculationItemSaleEvent>> incentiveItemFilters,
                        ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction,
                        Function<CalculationItemSaleEvent, Date> timeFunction) {
        super(incentiveItemFilters, valueFunction, timeFunction);
    }

    /**
     * Supplies the dish events of the context, so order payment events in the same context are
     * never considered by these settings.
     */
    @Override
    public Collection<CalculationItemSaleEvent> getItemsFromContext(CalculationContext context) {
        return context.getDishes();
    }
}
