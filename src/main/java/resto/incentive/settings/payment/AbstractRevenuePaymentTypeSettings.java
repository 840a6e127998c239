/*
 * Revenue level settings that also take the orders' payments into account: initContext sums,
 * per session and order, the payments of the program's payment types (of all payment types when
 * the program does not filter by them) and keeps the sums in the context.
 */
package resto.incentive.settings.payment;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;

public abstract class AbstractRevenuePaymentTypeSettings<T> extends RevenueLevelSettings<T> {

    /**
     * Context parameter holding the payment sums by session id and order id.
     */
    private static final String SESSION_ORDER_PAYMENT_SUM_MAP = "sessionOrderPaymentSumMap";

    protected AbstractRevenuePaymentTypeSettings(@NotNull List<IncentiveItemFilter<T>> incentiveItemFilters,
                                                 @NotNull ItemFunction<T, BigDecimal> valueFunction,
                                                 @NotNull Function<T, Date> timeFunction,
                                                 @NotNull ItemFunction<T, BigDecimal> costFunction,
                                                 @NotNull List<IncentiveItemFilter<T>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    @Override
    public void initContext(@NotNull IncentiveProgram program, @NotNull CalculationContext context, boolean loadDataFromDb) {
        super.initContext(program, context, loadDataFromDb);
        context.addContextParameter(SESSION_ORDER_PAYMENT_SUM_MAP,
                IncentiveHelper.createPaymentTransactionMap(context, loadDataFromDb, program));
    }

    /**
     * Суммы оплат по сессиям и заказам; пусто, если контекст не подготовлен.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<Guid, Map<Guid, BigDecimal>> getSessionOrderPaymentSumMap(@NotNull CalculationContext context) {
        Map<Guid, Map<Guid, BigDecimal>> result = (Map<Guid, Map<Guid, BigDecimal>>) context.getContextParameter(SESSION_ORDER_PAYMENT_SUM_MAP);
        return result != null ? result : Collections.emptyMap();
    }
}
