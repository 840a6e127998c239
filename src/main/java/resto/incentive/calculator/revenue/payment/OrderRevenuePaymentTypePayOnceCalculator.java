/*
 * Computes a one-off incentive payment for orders paid with selected payment types. prepareData
 * rejects programs that do not filter by payment type, then narrows the context's orders by the
 * settings' filters and again by payment type. It then builds a per-order amount lookup chosen by
 * the program's calculation type. doCalculation hands the orders and that lookup to the inherited
 * calculation. The map of paid sums by session and order is fetched once and shared by the
 * payment-type filter and both amount builders.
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
import resto.incentive.calculator.revenue.RevenuePayOnceCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;

/**
 * Используется для расчета мотивации за разовую продажу конкретного блюда/блюд из меню
 * в заданном способе/способах оплаты
 *
 */
public class OrderRevenuePaymentTypePayOnceCalculator extends RevenuePayOnceCalculator<CalculationOrderPaymentEvent, OrderRevenuePaymentTypeSettings> {

    /**
     * Pairs the amount lookup with the order collection it was built from, so the two reach the
     * superclass together and stay consistent.
     */
    private static class PreparedData {
        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction;
        Collection<CalculationOrderPaymentEvent> orders;

        private PreparedData( ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction, Collection<CalculationOrderPaymentEvent> orders) {
            this.costFunction = costFunction;
            this.orders = orders;
        }
    }

    public OrderRevenuePaymentTypePayOnceCalculator(IncentiveProgram program, OrderRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }


    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {

        PreparedData preparedData = prepareData(context, employee);
        return super.doCalculation(context, employee, preparedData.costFunction, preparedData.orders);
    }

    /**
     * Runs on every calculation, since the filtered orders depend on both the context and the
     * employee. An unset payment-type filter or an unknown calculation type throws before the
     * superclass is reached.
     */
    private PreparedData prepareData(CalculationContext context, User user) {
        // Проверка, заданы ли в программе способы оплаты
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        // Сначала фильтруем по фильтрам, их параметры заданы в настройках
        Collection<CalculationOrderPaymentEvent> orders = IncentiveHelper.filterItems(context,
                settings.getItemsFromContext(context),
                settings.getFilters(), program, user);
        // Keyed first by session id and then by order id; the value is the amount the order paid
        // with the required payment types, which createOrderSumMapPercent uses as its starting
        // budget.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap = settings.getSessionOrderPaymentSumMap(context);
        // Теперь отбрасываем заказы, не имеющие оплат необходимых типов
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentSumMap, orders.iterator());

        ItemFunction<CalculationOrderPaymentEvent, BigDecimal> costFunction;
        CalculationType calculationType = program.getCalculationType();
        // A null calculation type fails here with a NullPointerException, because switching on a
        // null enum does; any constant other than FIXED or PERCENT throws from the default branch.
        switch (calculationType) {
            case FIXED: {
                // FIXED amounts come from IncentiveHelper using the payment map alone; PERCENT
                // also needs the context because it looks at each order's dishes.
                Map<CalculationOrderPaymentEvent, BigDecimal> orderSumMap = IncentiveHelper
                        .createOrderSumMapFixed(sessionOrderPaymentSumMap, orders);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                break;
            }
            case PERCENT: {
                Map<CalculationOrderPaymentEvent, BigDecimal> orderSumMap = createOrderSumMapPercent
                        (context, orders, sessionOrderPaymentSumMap);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                break;
            }
            default:
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }
        return  new PreparedData(costFunction, orders);
    }


    /**
     * Для процентной формы выборка распределяется по заказам следующим образом:
     * в каждом заказе мы находим сумму по тем блюдам, что попали в выборку
     *
     */
    private Map<CalculationOrderPaymentEvent, BigDecimal> createOrderSumMapPercent(CalculationContext context,
                                                                                  Collection<CalculationOrderPaymentEvent> orders,
                                                                                  Map<Guid, Map<Guid, BigDecimal>> transactionMap) {
        final SearchType searchType = program.getSearchInfo().getSearchType();
        Map<CalculationOrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());
        for (CalculationOrderPaymentEvent order : orders) {
            // The order's paid sum is the budget; outside ALL_MENU the loop below draws it down
            // dish by dish.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());
            if (searchType == SearchType.ALL_MENU) {
                // для всего меню берется вся сумма оплат заказа нужных типов
                orderSums.put(order, sumAllowed);
                continue;
            }
            // Copied before sorting so that the list held by the context keeps its own order.
            List<CalculationItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));

            // сортируем по убыванию суммы блюда со скидкой
            Collections.sort(dishes,
                    Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse());

            final BigDecimal dishSumTotal;
            {
                BigDecimal sum = BigDecimal.ZERO;
                // Worked example: with a paid budget of 500 and dishes of 300 (matching), 250 (not
                // matching) and 100 (matching), the loop visits them as 300, 250, 100. The first
                // adds 300 and leaves 200, the second adds nothing and leaves -50, and the loop
                // stops, so the order counts 300 and the last dish gets nothing.
                for (Iterator<CalculationItemSaleEvent> iterator = dishes.iterator(); iterator.hasNext() && sumAllowed.signum() > 0;) {
                    CalculationItemSaleEvent dish = iterator.next();
                    BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                    //Блюда только по фильтру
                    if (IncentiveHelper.dishTypeMatched(program, dish)) {
                        // Capping at the remaining budget means a matching dish only partly
                        // covered by the allowed payments counts only for the covered part; the
                        // descending sort lets larger dishes claim the budget first.
                        sum = sum.add(Ordering.natural().min(dishSum, sumAllowed));
                    }

                    // остаток суммы уменьшается на каждое блюдо, в том числе не прошедшее фильтр
                    sumAllowed = sumAllowed.subtract(dishSum);

                }
                dishSumTotal = sum;
            }
            orderSums.put(order, dishSumTotal);
        }
        return orderSums;
    }
}
