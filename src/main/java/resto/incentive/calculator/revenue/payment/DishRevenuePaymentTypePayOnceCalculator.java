/*
 * Pays a revenue incentive on dishes through RevenuePayOnceCalculator, counting only what the
 * program's payment types cover. prepareData filters the dishes, groups them by order and gets a
 * corrected sum per dish from IncentiveHelper, using the session's payment sums. The corrected
 * sums become the cost function, and their keys become the items handed to the superclass
 * doCalculation overload. createOrderSumMapPercent is a separate per-order computation that caps
 * each order's matching dish sums by the order's transaction total.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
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
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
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
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;
import resto.utils.Aggregators;

/**
 * Калькулятор для расчета вознаграждения по сумме выручки за блюда с возможностью фильтрации по способам оплаты
 * платежей (наличка, карта и т.д.).
 */
public class DishRevenuePaymentTypePayOnceCalculator
        extends RevenuePayOnceCalculator<CalculationItemSaleEvent, DishRevenuePaymentTypeSettings> {

    public DishRevenuePaymentTypePayOnceCalculator(IncentiveProgram program, DishRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        PreparedData preparedData = prepareData(context, employee);

        // Calls the superclass overload with the corrected cost function and only the dishes that
        // received a corrected sum.
        return doCalculation(
            context,
            employee,
            preparedData.costFunction,
            preparedData.dishCorrectedSums.keySet()
        );
    }

    private PreparedData prepareData(CalculationContext context, User employee) {
        // Fails unless the program filters by payment types.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        Collection<CalculationItemSaleEvent> filteredDishes = IncentiveHelper.filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program,
                employee);

        // Payment sums nested by session id and then by order id; they feed the correction of the
        // dish sums.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap = settings.getSessionOrderPaymentSumMap(context);

        // Dishes grouped under their order, copied into a HashMultimap for the correction step.
        Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap = HashMultimap.create(
                Multimaps.index(filteredDishes, context::getDishOrder));
        Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums = IncentiveHelper.filterAndCorrectDishSumCofeeHouse(
                context,
                filteredOrderDishMap,
                sessionOrderPaymentSumMap,
                program.getSearchInfo().getSearchType());

        CalculationType calculationType = program.getCalculationType();

        ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction;

        switch (calculationType) {
            // Fixed and percent modes both use the corrected dish sums as the cost, and no value
            // function is built. Any other calculation type is rejected.
            case FIXED:// фиксированное вознаграждение
                costFunction = IncentiveHelper.createGetFromMapFunction(dishCorrectedSums);
                break;
            case PERCENT: // % от суммы блюда
                costFunction = IncentiveHelper.createGetFromMapFunction(dishCorrectedSums);
                break;
            default:
                // что-то новое. Но этого сюда не должно попасть
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }

        return new PreparedData(costFunction, dishCorrectedSums);
    }

    /**
     * Carries the cost function and corrected sums from prepareData to doCalculation.
     */
    private static class PreparedData {
        ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction;
        Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums;

        private PreparedData(ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction,
                             Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums) {
            this.costFunction = costFunction;
            this.dishCorrectedSums = dishCorrectedSums;
        }
    }

    /**
     * For each order, the allowed sum is the total of its payment transactions. ALL_MENU keeps
     * that total whole. Otherwise it is spent on the order's dishes from most to least expensive,
     * and only dishes matching the program's dish type add to the result, each at most the
     * remaining allowed sum.
     */
    private Map<CalculationOrderPaymentEvent, BigDecimal> createOrderSumMapPercent(CalculationContext context, Collection<CalculationOrderPaymentEvent> orders, Multimap<Guid, OrderPaymentTransaction> transactionMap) {
        SearchType searchType = program.getSearchInfo().getSearchType();

        Map<CalculationOrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());

        for (CalculationOrderPaymentEvent order : orders) {
            // Multimap.get returns an empty collection, not null, for an order with no
            // transactions.
            Collection<OrderPaymentTransaction> orderTransactions = transactionMap.get(order.getOrderId());

            BigDecimal sumAllowed = Aggregators.SUM_BIG_DECIMAL.aggregate(
                    Collections2.transform(orderTransactions, AccountingTransaction.FUNCTION_SUM));

            if (searchType == SearchType.ALL_MENU) {
                orderSums.put(order, sumAllowed);
                continue;
            }

            List<CalculationItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
            // Sorting by discounted sum in descending order means the allowed sum covers the
            // largest dishes first, whether or not they match.
            Collections.sort(dishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse());

            BigDecimal dishSumTotal = BigDecimal.ZERO;

            // The loop stops once the allowed sum is used up. Example: allowed 150, with dishes
            // 100 (not matching) and 80 (matching). The first uses 100 and leaves 50, the second
            // adds min(80, 50) = 50, so the order counts 50.
            for (Iterator<CalculationItemSaleEvent> dishIterator = dishes.iterator(); dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                CalculationItemSaleEvent dish = dishIterator.next();
                BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                if (IncentiveHelper.dishTypeMatched(program, dish)) {
                    dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
                }

                // Non-matching dishes also consume the allowed sum, which can go negative and end
                // the loop.
                sumAllowed = sumAllowed.subtract(dishSum);
            }

            orderSums.put(order, dishSumTotal);
        }

        return orderSums;
    }
}
