/*
 * Revenue-level settings over order payment events. All five parts are passed straight to
 * RevenueLevelSettings, and this class only selects the context's orders instead of its dishes as
 * the items to evaluate.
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
import resto.incentive.context.CalculationOrderPaymentEvent;

/**
 * Differs from the dish revenue settings only in the event type and in which collection of the
 * context it reads.
 */
public class OrderRevenueSettings extends RevenueLevelSettings<CalculationOrderPaymentEvent> {
    public OrderRevenueSettings(List<IncentiveItemFilter<CalculationOrderPaymentEvent>> incentiveItemFilters,
                               ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueFunction,
                               Function<CalculationOrderPaymentEvent, Date> timeFunction,
                               ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction,
                               List<IncentiveItemFilter<CalculationOrderPaymentEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    @Override
    public Collection<CalculationOrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        return context.getOrders();
    }
}
