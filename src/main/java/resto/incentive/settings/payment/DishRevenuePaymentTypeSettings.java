/*
 * Revenue-based payment-type settings over dish sale events. They can be built from the five raw
 * parts through the protected constructor. They can also be built from an existing
 * RevenueLevelSettings for dishes: its filters, value function, time function, cost function and
 * revenue item filters are read through its getters and passed on in the same order. The items
 * evaluated are always the context's dishes.
 */
package resto.incentive.settings.payment;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.settings.revenue.RevenueLevelSettings;

public class DishRevenuePaymentTypeSettings extends AbstractRevenuePaymentTypeSettings<CalculationItemSaleEvent> {
    protected DishRevenuePaymentTypeSettings(List<IncentiveItemFilter<CalculationItemSaleEvent>> incentiveItemFilters,
                                             ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction,
                                             Function<CalculationItemSaleEvent, Date> timeFunction,
                                             ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction,
                                             List<IncentiveItemFilter<CalculationItemSaleEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    /**
     * Getter order must match the superclass parameter order: filters, value function, time
     * function, cost function, then revenue item filters. The two filter lists share a type, and
     * so do the value and cost functions, so swapping either pair would still compile.
     */
    public DishRevenuePaymentTypeSettings(RevenueLevelSettings<CalculationItemSaleEvent> settings) {
        super(settings.getFilters(), settings.getValueFunction(), settings.getTimeFunction(),
                settings.getCostFunction(), settings.getRevenueItemFilters());
    }

    @Override
    public Collection<CalculationItemSaleEvent> getItemsFromContext(CalculationContext context) {
        return context.getDishes();
    }
}
