/*
 * Wraps time and value settings for the calculators that take the orders' payments into account:
 * it counts what the wrapped settings count, and initContext also sums, per session and order,
 * the payments of the program's payment types (of all payment types when the program does not
 * filter by them) and keeps the sums in the context.
 */
package resto.incentive.settings.payment;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;

public class PaymentTypeSettingsAdapter<T> extends TimeAndValueSettings<T> {

    /**
     * Context parameter holding the payment sums by session id and order id.
     */
    private static final String SESSION_ORDER_PAYMENT_MAP = "sessionOrderPaymentMap";

    @NotNull
    private final TimeAndValueSettings<T> settings;

    public PaymentTypeSettingsAdapter(@NotNull TimeAndValueSettings<T> settings) {
        super(settings.getFilters(), settings.getValueFunction(), settings.getTimeFunction());
        this.settings = settings;
    }

    @Override
    public Collection<T> getItemsFromContext(CalculationContext context) {
        return settings.getItemsFromContext(context);
    }

    @Override
    public void initContext(@NotNull IncentiveProgram program, @NotNull CalculationContext context, boolean loadDataFromDb) {
        settings.initContext(program, context, loadDataFromDb);
        context.addContextParameter(SESSION_ORDER_PAYMENT_MAP,
                IncentiveHelper.createPaymentTransactionMap(context, loadDataFromDb, program));
    }

    /**
     * Суммы оплат по сессиям и заказам; пусто, если контекст не подготовлен.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<Guid, Map<Guid, BigDecimal>> getSessionOrderPaymentMap(@NotNull CalculationContext context) {
        Map<Guid, Map<Guid, BigDecimal>> result = (Map<Guid, Map<Guid, BigDecimal>>) context.getContextParameter(SESSION_ORDER_PAYMENT_MAP);
        return result != null ? result : Collections.emptyMap();
    }
}
