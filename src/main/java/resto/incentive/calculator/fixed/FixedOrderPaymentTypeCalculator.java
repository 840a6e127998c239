/*
 * Computes a fixed or percent incentive per order, limited to orders and amounts paid with the
 * program's payment types. doCalculation filters the order events and passes their iterator and
 * the session/order payment map to IncentiveHelper.filterOrdersWithPaymentTypes. It then branches
 * on the calculation type. FIXED reuses calculateCommon with the settings' value function. PERCENT
 * builds one sum per order, capped by that order's paid amount; unless the search covers the whole
 * menu, the sum is taken from the order's dishes in a fixed ranking.
 */
package resto.incentive.calculator.fixed;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.SearchType;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

/**
 * Фиксированная оплата от заказа с учетом типа оплаты.
 * {@link FixedDishPaymentTypeCalculator}
 */

public class FixedOrderPaymentTypeCalculator extends FixedPaymentCalculator<CalculationOrderPaymentEvent, PaymentTypeSettingsAdapter<CalculationOrderPaymentEvent>> {

    /**
     * Built once in the constructor because it reads the program. It ranks dishes whose type
     * matches the program ahead of the others.
     */
    private final Comparator<CalculationItemSaleEvent> dishPriorityComparator;

    public FixedOrderPaymentTypeCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<CalculationOrderPaymentEvent> settings) {
        super(program, settings);
        dishPriorityComparator = createDishPriorityComparator();
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {

        // A program without payment-type filtering cannot use this calculator, so the call fails
        // with a RestoException.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        Collection<CalculationOrderPaymentEvent> orders = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);

        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);

        // Receives an iterator over the filtered collection itself, not over a copy. Whatever this
        // call does through it is seen by both branches below.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentMap, orders.iterator());

        CalculationType calculationType = program.getCalculationType();
        // Any calculation type other than FIXED or PERCENT falls out of the switch and reaches the
        // exception after it.
        switch (calculationType) {
            case FIXED:
                return calculateCommon(orders, context, employee, settings.getValueFunction());
            case PERCENT:
                return calculatePercentPaymentType(context, employee, orders, sessionOrderPaymentMap);
        }

        throw RestoException.format("Unknown calculation type: %s", calculationType.name());
    }

    @Nullable
    private IncentivePayment calculatePercentPaymentType(CalculationContext context, User employee, Collection<CalculationOrderPaymentEvent> orders, Map<Guid, Map<Guid, BigDecimal>> transactionMap) {

        SearchType searchType = program.getSearchInfo().getSearchType();

        // Filled in the same order in which orders is iterated. calculateSumTotal walks both side
        // by side and relies on that pairing.
        List<BigDecimal> orderSums = new ArrayList<>(orders.size());

        for (CalculationOrderPaymentEvent order : orders) {
            // The paid amount for this order, looked up by session id and then order id. Under
            // ALL_MENU it counts in full and the dishes are not inspected.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());
            if (searchType == SearchType.ALL_MENU) {
                orderSums.add(sumAllowed);
                continue;
            }

            List<CalculationItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
            // Dishes are ranked first by DISH_REVERSE_SUM_COMPARATOR. Ties put matching dish types
            // first, and the id comparator gives a fixed order when both earlier keys tie.
            Collections.sort(dishes, IncentiveHelper.DISH_REVERSE_SUM_COMPARATOR.compound(dishPriorityComparator).compound(IncentiveHelper.DISH_ID_COMPARATOR));

            BigDecimal dishSumTotal = BigDecimal.ZERO;

            // Declared outside the loop because the loop's update step subtracts it from
            // sumAllowed.
            BigDecimal dishSum;
            // A continue still runs the update step, so a dish whose type does not match uses up
            // the allowance without adding to the total. Example: allowance 100, dishes in order
            // 70 matching, 50 not matching, 40 matching. The total gains 70, the allowance drops
            // to 30 and then to -20, and the loop stops before the 40.
            for (Iterator<CalculationItemSaleEvent> dishIterator = dishes.iterator(); dishIterator.hasNext() && sumAllowed.signum() > 0; sumAllowed = sumAllowed.subtract(dishSum)) {

                CalculationItemSaleEvent dish = dishIterator.next();
                dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                if (!IncentiveHelper.dishTypeMatched(program, dish)) {
                    continue;
                }

                // A matching dish adds at most what is left of the allowance. With 100 left and a
                // 130 dish, only 100 is counted.
                dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
            }

            orderSums.add(dishSumTotal);
        }

        BigDecimal sumTotal = calculateSumTotal(context, orders, orderSums);

        // Built as PERCENT because doCalculation reaches this method only for that type.
        return makePayment(context, employee, sumTotal, CalculationType.PERCENT);
    }

    private Comparator<CalculationItemSaleEvent> createDishPriorityComparator() {
        // Boolean.compare places false before true, and negating it places matching dishes first.
        // Two dishes with the same match result compare equal, leaving the tie to the id
        // comparator.
        return (dishOne, dishTwo) -> {

            // наименьшим (стоящим левее всех) является то блюдо, которое удовлетворяет условиям
            // и участвует в расчете мотивации
            return -1 * Boolean.compare(
                    IncentiveHelper.dishTypeMatched(program, dishOne),
                    IncentiveHelper.dishTypeMatched(program, dishTwo)
            );
        };
    }

    /**
     * Precondition: orderSums holds one entry per order, in the iteration order of orders. With
     * bonus distribution, each order's sum is divided by its participant count; for example, 90
     * shared by two gives 45.
     */
    private BigDecimal calculateSumTotal(CalculationContext context, Collection<CalculationOrderPaymentEvent> orders, List<BigDecimal> orderSums) {
        BigDecimal sumTotal;// this will be the result value

        if (!IncentiveHelper.isBonusDistributionApplicable(program)) {
            sumTotal = Aggregators.SUM_BIG_DECIMAL.aggregate(orderSums);
        } else {
            Iterator<CalculationOrderPaymentEvent> orderIterator = orders.iterator();
            Iterator<BigDecimal> orderSumIterator = orderSums.iterator();
            sumTotal = BigDecimal.ZERO;

            // The filter is closed when the loop ends, including when a division throws.
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {

                while (orderIterator.hasNext()) {
                    CalculationOrderPaymentEvent order = orderIterator.next();
                    BigDecimal orderSum = orderSumIterator.next();

                    Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(order), context.getSingleSession().getDepartment());
                    BigDecimal distributedSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(orderSum, BigDecimal.valueOf(participants.size()));
                    sumTotal = sumTotal.add(distributedSum);
                }
            }
        }

        return sumTotal;
    }

}
