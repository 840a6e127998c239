/*
 * Pays a revenue incentive on whole orders, counting only the part of each order paid with the
 * program's payment types. prepareData filters the orders, narrows them against the session's
 * payment sums per order, and builds cost and value functions from a per-order sum map. Fixed mode
 * takes that map from IncentiveHelper.createOrderSumMapFixed, and percent mode from the local
 * createOrderSumMapPercent. doCalculation passes the orders and both functions to
 * RevenueCalculator.calculateCommon, which turns them into revenue levels and a payment.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SearchType;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;

/**
 * Калькулятор для расчета вознаграждения по сумме выручки за заказы с возможностью фильтрации по способам оплаты
 * платьежей (наличка, карта и т.д.).
 */
public class OrderRevenuePaymentTypeCalculator extends RevenueCalculator<CalculationOrderPaymentEvent, OrderRevenuePaymentTypeSettings>
{
    public OrderRevenuePaymentTypeCalculator(IncentiveProgram program, OrderRevenuePaymentTypeSettings settings)
    {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee)
    {
        PreparedData preparedData = prepareData(context, employee);

        // calculateCommon applies the revenue item filters to these orders before accumulating
        // revenue, while the bonus is paid over all of them.
        return calculateCommon(
                context,
                employee,
                preparedData.orders,
                preparedData.costFunction,
                preparedData.valueFunction
        );
    }

    private PreparedData prepareData(CalculationContext context, User user) {
        // Fails unless the program filters by payment types.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        Collection<CalculationOrderPaymentEvent> orders = IncentiveHelper.filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program,
                user);

        // Nested by session id and then by order id, with the sum paid by the selected payment
        // types as the value.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap =
                settings.getSessionOrderPaymentSumMap(context);
        // Receives an iterator over the same orders collection used below, so any order removed
        // through it is also gone from the sum maps and the target items.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentSumMap, orders.iterator());

        CalculationType calculationType = program.getCalculationType();

        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction;
        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueFunction;
        switch (calculationType) {
            case FIXED: {
                // фиксированное вознаграждение
                Map<CalculationOrderPaymentEvent, BigDecimal> orderSumMap = IncentiveHelper.createOrderSumMapFixed(sessionOrderPaymentSumMap, orders);

                // In fixed mode the order's sum drives revenue accumulation, and the quantity
                // function supplies the count for IncentiveHelper.getResultSum.
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                valueFunction = IncentiveHelper.createQuantityFunction(CalculationOrderPaymentEvent.class);
                break;
            }
            case PERCENT: {
                // % от суммы заказа
                Map<CalculationOrderPaymentEvent, BigDecimal> orderSumMap = createOrderSumMapPercent(context, orders, sessionOrderPaymentSumMap);

                // In percent mode the same order sum is both the revenue and the base the percent
                // is applied to.
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                valueFunction = costFunction;
                break;
            }
            default:
                // что-то новое. Но этого сюда не должно попасть
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }

        return new PreparedData(costFunction, valueFunction, orders);
    }

    /**
     * Carries the functions and the narrowed orders from prepareData to doCalculation.
     */
    private static class PreparedData {
        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction;
        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueFunction;
        Collection<CalculationOrderPaymentEvent> orders;

        private PreparedData(ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction,
                             ItemFunction<CalculationOrderPaymentEvent, BigDecimal> valueFunction,
                             Collection<CalculationOrderPaymentEvent> orders) {
            this.costFunction = costFunction;
            this.valueFunction = valueFunction;
            this.orders = orders;
        }
    }

    /**
     * Turns each order's allowed payment sum into the part of it spent on dishes of the program's
     * dish type; ALL_MENU counts the allowed sum whole.
     */
    private Map<CalculationOrderPaymentEvent, BigDecimal> createOrderSumMapPercent(
            CalculationContext context,
            Collection<CalculationOrderPaymentEvent> orders,
            Map<Guid, Map<Guid, BigDecimal>> transactionMap) {
        SearchType searchType = program.getSearchInfo().getSearchType();

        Map<CalculationOrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());

        for (CalculationOrderPaymentEvent order : orders) {
            // Assumes the map holds both the order's session id and its order id; the value is the
            // sum paid with the selected payment types.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());

            if (searchType == SearchType.ALL_MENU) {
                orderSums.put(order, sumAllowed);
                continue;
            }

            List<CalculationItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
            // Dishes are taken from most to least expensive by discounted sum, so the allowed sum
            // is assigned to the largest dishes first.
            Collections.sort(dishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse());

            BigDecimal dishSumTotal = BigDecimal.ZERO;

            // Example: allowed 150, with dishes 100 (matching), 80 (not matching) and 30
            // (matching). The 100 counts fully and leaves 50, the 80 brings it to -30 and stops
            // the loop, so the 30 dish counts nothing and the order counts 100.
            for (Iterator<CalculationItemSaleEvent> dishIterator = dishes.iterator(); dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                CalculationItemSaleEvent dish = dishIterator.next();
                BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                if (IncentiveHelper.dishTypeMatched(program, dish)) {
                    dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
                }

                // Every dish, matching or not, reduces the remaining allowed sum.
                sumAllowed = sumAllowed.subtract(dishSum);
            }

            orderSums.put(order, dishSumTotal);
        }

        return orderSums;
    }
}
