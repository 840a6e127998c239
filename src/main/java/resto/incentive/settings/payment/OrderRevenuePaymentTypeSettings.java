/*
 * Revenue-based payment-type settings over order payment events, built the same two ways as the
 * dish variant. Either the raw parts are given, or the parts of an order RevenueLevelSettings are
 * copied through its getters. Calculation then walks the context's order events.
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
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.revenue.RevenueLevelSettings;

public class OrderRevenuePaymentTypeSettings extends AbstractRevenuePaymentTypeSettings<CalculationOrderPaymentEvent> {
    protected OrderRevenuePaymentTypeSettings(List<IncentiveItemFilter<CalculationOrderPaymentEvent>> incentiveItemFilters, ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueFunction, Function<CalculationOrderPaymentEvent, Date> timeFunction, ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction, List<IncentiveItemFilter<CalculationOrderPaymentEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    /**
     * Lets order revenue-level settings be reused as payment-type settings without the caller
     * repeating each part. Same-typed arguments, the two filter lists and the value and cost
     * functions, are kept apart only by their positions here.
     */
    public OrderRevenuePaymentTypeSettings(RevenueLevelSettings<CalculationOrderPaymentEvent> settings) {
        super(settings.getFilters(), settings.getValueFunction(), settings.getTimeFunction(), settings.getCostFunction(), settings.getRevenueItemFilters());
    }

    @Override
    public Collection<CalculationOrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        return context.getOrders();
    }
}
