/*
 * Settings for progressive keys over order payment events, matching the dish variant. The filters,
 * value getter and time getter go unchanged to TimeAndValueSettings, and the items taken from a
 * CalculationContext are its order events rather than its dishes.
 */
package resto.incentive.settings.order;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Настройки прогрессивных ключей для заказов
 */
public class OrderTimeAndValueSettings extends TimeAndValueSettings<CalculationOrderPaymentEvent> {
    public OrderTimeAndValueSettings(List<IncentiveItemFilter<CalculationOrderPaymentEvent>> incentiveItemFilters,
                                     ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueGetter,
                                     Function<CalculationOrderPaymentEvent, Date> timeGetter) {
        super(incentiveItemFilters, valueGetter, timeGetter);
    }

    /**
     * Only the order events of the context are returned, so dish sale events never reach this
     * settings type, whatever its filters would accept.
     */
    @Override
    public Collection<CalculationOrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        return context.getOrders();
    }
}
