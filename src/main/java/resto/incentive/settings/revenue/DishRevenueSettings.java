/*
 * Revenue-level settings over dish sale events. The incentive filters, value and time functions,
 * cost function and a second list of revenue item filters all go unchanged to
 * RevenueLevelSettings. The context's dishes are the items evaluated.
 */
package resto.incentive.settings.revenue;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;

public class DishRevenueSettings extends RevenueLevelSettings<CalculationItemSaleEvent> {
    /**
     * incentiveItemFilters and revenueItemFilters have the same type, so only their order in the
     * call to super tells them apart.
     */
    public DishRevenueSettings(List<IncentiveItemFilter<CalculationItemSaleEvent>> incentiveItemFilters,
                               ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction,
                               Function<CalculationItemSaleEvent, Date> timeFunction,
                               ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction,
                               List<IncentiveItemFilter<CalculationItemSaleEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    @Override
    public Collection<CalculationItemSaleEvent> getItemsFromContext(CalculationContext context) {
        return context.getDishes();
    }
}
