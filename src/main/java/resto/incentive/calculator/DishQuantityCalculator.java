/*
 * Computes a quantity-based incentive bonus for one employee. Filtered sales are grouped by the
 * program's matching object, and each group listed in the quantity compensation map pays for every
 * full batch of its configured quantity, or for at most one batch when pay-once is set. Inside a
 * group, sales are sorted by time and dish id and taken in that order until the target quantity is
 * reached; the sale that crosses the target counts only in proportion. FIXED mode pays a sum per
 * batch and PERCENT mode pays a percent of the value of the sales taken. When bonus distribution
 * applies, each sale's share is divided by the number of participants present at its time and
 * department.
 */
package resto.incentive.calculator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.AmountPercent;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

public class DishQuantityCalculator extends IncentiveCalculator {
    /**
     * Provides the items, filters, time function, value function and session payment map that
     * every calculation step reads.
     */
    private final PaymentTypeSettingsAdapter<CalculationItemSaleEvent> settings;

    public DishQuantityCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<CalculationItemSaleEvent> settings) {
        super(program);
        this.settings = settings;
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        // When payment-type filtering is on, preprocessPaymentTypes clears and refills this
        // collection, so the grouping below only sees sales from orders with matching payment
        // types.
        Collection<CalculationItemSaleEvent> items =
                IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(),
                        program, employee);

        // Если учитываются блюда, купленные на кассах определенного типа оплаты:
        ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction =
                program.isFilteringByPaymentTypes() ?
                        preprocessPaymentTypes(context, items) : settings.getValueFunction();

        // result - общая сумма начисления
        BigDecimal result = BigDecimal.ZERO;
        // сгруппировали продажи по категориям и блюдам
        ArrayListMultimap<Object, CalculationItemSaleEvent> groupSales = ArrayListMultimap.create();
        // Sales are keyed by the object the program matches on; groups whose key has no entry in
        // the compensation map are skipped in the loop below.
        for (CalculationItemSaleEvent item : items) {
            Object matchingEntity = IncentiveHelper.getMatchingObject(program, item);
            groupSales.put(matchingEntity, item);
        }
        Map<Object, AmountPercent> compensationMap = program.getQuantityCompensationMap();
        // если true, доплачивать не более за 1 блюдо указанной категории/с указанным именем
        boolean payOncePerShift = program.isQuantityPayOnce();
        // цикл по категориям и блюдам
        for (Object saleGroup : groupSales.keySet()) {
            AmountPercent amountValue = compensationMap.get(saleGroup);
            // не производим расчет, если группировка (категория) отсутствует в настройке
            if (amountValue == null)
                continue;
            // The list returned by ArrayListMultimap.get is a live view, so it is sorted in place.
            // Order matters because the earliest sales are used first up to the target, and the
            // dish-id tie-break keeps the result stable when sale times are equal.
            List<CalculationItemSaleEvent> sortedGroupItems = groupSales.get(saleGroup);
            Collections.sort(sortedGroupItems,
                    Ordering.natural().onResultOf(settings.getTimeFunction()).compound(IncentiveHelper.DISH_ID_COMPARATOR));
            // groupAmount - количество продаж блюд одной группировки, за которое получаем доплату
            BigDecimal groupAmount = amountValue.getAmount();
            // sumOrPercent - сумма или процент доплаты
            BigDecimal sumOrPercent = amountValue.getValue();
            // totalAmount - общее количество продаж блюд группировки
            BigDecimal totalAmount = getTotalAmount(sortedGroupItems);
            // число полных групп продаж (округление вниз)
            BigDecimal groupCount = totalAmount.divideToIntegralValue(groupAmount);
            // если количество продаж меньше groupAmount - доплаты нет
            if (BigDecimal.ZERO.compareTo(groupCount) == 0)
                continue;
            // Example: groupAmount 5 and 12 dishes sold give groupCount 2. With pay-once, n is 1
            // and the target is 5; without it, n is 2 and the target is 10.
            BigDecimal n = payOncePerShift ? Ordering.<BigDecimal>natural().min(BigDecimal.ONE, groupCount) : groupCount;
            // "целевая" сумма продаж, с которой мы получим доплату
            BigDecimal targetAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(n, groupAmount);
            BigDecimal bonus;
            // Only FIXED and PERCENT are handled; any other calculation type fails the whole
            // calculation with an exception.
            CalculationType calculationType = program.getCalculationType();
            switch (calculationType) {
                case FIXED:
                    bonus = calculateFixed(sortedGroupItems, targetAmount, sumOrPercent, n, groupAmount);
                    break;
                case PERCENT:
                    bonus = calculatePercent(sortedGroupItems, context, targetAmount, sumOrPercent, valueFunction);
                    break;
                default:
                    throw RestoException.format("Unknown calculation type: %s", calculationType.name());
            }
            result = result.add(bonus);
        }
        // A zero total returns null, so no payment is found or created.
        if (BigDecimal.ZERO.compareTo(result) == 0)
            return null;
        return IncentiveHelper.findOrCreatePayment(result, program, employee,
                null, context.getSingleSession());
    }

    /**
     * Keeps only the sales whose orders were paid with the configured payment types. It returns a
     * value function that reads each dish's corrected sum in place of its raw value.
     */
    private ItemFunction<CalculationItemSaleEvent, BigDecimal> preprocessPaymentTypes(CalculationContext context, Collection<CalculationItemSaleEvent> items) {
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);
        Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap =
                HashMultimap.create(Multimaps.index(items, context::getDishOrder));
        // Receives an iterator over the order key set, through which orders can be taken out of
        // the multimap before the dish sums are corrected.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentMap,
                filteredOrderDishMap.keySet().iterator());
        // Скорректированные суммы блюд для заказов с подходящими типами оплаты.
        final Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums =
                IncentiveHelper.filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderPaymentMap,
                        program.getSearchInfo().getSearchType());
        // Отфильтруем набор блюд.
        items.clear();
        // The surviving items are exactly the keys of the corrected-sum map, so the value function
        // below finds a sum for every item still in the collection.
        items.addAll(dishCorrectedSums.keySet());
        ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction = new ItemFunction<CalculationItemSaleEvent, BigDecimal>() {
            @Override
            public BigDecimal apply(CalculationItemSaleEvent item, CalculationContext context) {
                return dishCorrectedSums.get(item);
            }
        };
        return valueFunction;
    }

    /**
     * Multiplies the dish sum by the correction factor using money rounding.
     */
    private static BigDecimal getCorrectedDishSum(BigDecimal priceCorrection, BigDecimal dishSum) {
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(dishSum, priceCorrection);
    }

    /**
     * Without distribution the bonus is n times the fixed sum, e.g. n 2 and 100 give 200. With
     * distribution, the amount depends on how many participants shared each sale.
     */
    private BigDecimal calculateFixed(List<CalculationItemSaleEvent> sortedGroupItems, BigDecimal targetAmount, BigDecimal sumOrPercent,
            BigDecimal n, BigDecimal groupAmount) {
        BigDecimal result;
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            result = calculateDistributionFixed(sortedGroupItems, groupAmount, sumOrPercent, targetAmount);
        } else {
            result = DecimalUtils.MATH_MONEY_STRATEGY.multiply(n, sumOrPercent);
        }
        return result;
    }

    private BigDecimal calculatePercent(List<CalculationItemSaleEvent> sortedGroupItems, CalculationContext context, BigDecimal targetAmount,
            BigDecimal sumOrPercent, ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction) {
        // currSum - сумма, с которой начисляется процент
        BigDecimal currSum;
        // The distributed variant divides each sale's value among participants before summing, and
        // the plain variant sums the values as they are.
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            currSum = calcPercentDistributed(sortedGroupItems, context, targetAmount, valueFunction);
        } else {
            currSum = calcPercentNotDistributed(sortedGroupItems, context, targetAmount, valueFunction);
        }
        // Applies the configured percent to the collected base sum.
        return IncentiveHelper.getResultSum(sumOrPercent, currSum, CalculationType.PERCENT);
    }

    /**
     * Adds whole sales while the running quantity stays within the target. The first sale that
     * would exceed it adds only restAmount/dishAmount of its value, and the loop stops. Example:
     * target 5, sales of 3 (300) and 4 (400): the first adds 300, the second adds 2*400/4 = 200,
     * giving 500.
     */
    private static BigDecimal calcPercentNotDistributed(List<CalculationItemSaleEvent> sortedGroupItems,
            CalculationContext context, BigDecimal targetAmount, ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction) {
        // currAmount - текущее количество блюд
        BigDecimal currAmount = BigDecimal.ZERO;
        // currSum - сумма, с которой начисляется процент
        BigDecimal currSum = BigDecimal.ZERO;
        for (CalculationItemSaleEvent dish : sortedGroupItems) {
            // dishAmount - заказанное количество блюд
            BigDecimal dishAmount = dish.getDishAmount();
            // dishTotalSum - стоимость продажи
            BigDecimal dishTotalSum = valueFunction.apply(dish, context);
            if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                currAmount = currAmount.add(dishAmount);
                currSum = currSum.add(dishTotalSum);
            } else {
                BigDecimal restAmount = targetAmount.subtract(currAmount);
                // restAmount is zero when the earlier sales met the target exactly; then nothing
                // more is added.
                if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal restPaySum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                            DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(restAmount, dishTotalSum),
                            dishAmount);
                    currSum = currSum.add(restPaySum);
                }
                break;
            }
        }
        return currSum;
    }

    /**
     * Works like calcPercentNotDistributed, but each sale's value, or its proportional remainder,
     * is divided by the number of participants found for its sale time and department. Example: a
     * whole sale worth 300 with 3 participants adds 100.
     */
    private BigDecimal calcPercentDistributed(List<CalculationItemSaleEvent> sortedGroupItems,
            CalculationContext context, BigDecimal targetAmount, ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction) {
        // paySumTotal - сумма, с которой начисляется процент
        BigDecimal paySumTotal = BigDecimal.ZERO;
        // currAmount - текущее количество блюд
        BigDecimal currAmount = BigDecimal.ZERO;
        // The participation filter is closed by try-with-resources once the loop ends or throws.
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (CalculationItemSaleEvent dish : sortedGroupItems) {
                Date saleTime = settings.getTimeFunction().apply(dish);
                Set<User> participants = participationFilter.getParticipants(saleTime, dish.getDepartment());
                BigDecimal participantCount = BigDecimal.valueOf(participants.size());
                BigDecimal dishAmount = dish.getDishAmount();
                // dishTotalSum - стоимость продажи
                BigDecimal dishTotalSum = valueFunction.apply(dish, context);
                if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                    currAmount = currAmount.add(dishAmount);
                    // сумма продажи делится поровну между участниками
                    BigDecimal paySum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                            dishTotalSum, participantCount);
                    paySumTotal = paySumTotal.add(paySum);
                } else {
                    BigDecimal restAmount = targetAmount.subtract(currAmount);
                    if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal restSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(restAmount, dishTotalSum),
                                dishAmount);
                        // The proportional part is computed first and then split among
                        // participants, e.g. rest 2 of 4 dishes worth 400 with 2 participants
                        // gives 200 / 2 = 100.
                        BigDecimal restPaySum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(restSum,
                                participantCount);
                        paySumTotal = paySumTotal.add(restPaySum);
                    }
                    break;
                }
            }
        }
        return paySumTotal;
    }

    /**
     * Sums dish quantities, each divided by its participant count, up to the target, then divides
     * by groupAmount to get the employee's share of batches. The fixed sum is then applied to that
     * share. Example: groupAmount 5, target 5, sales of 3 (1 participant) and 4 (2 participants):
     * 3 + 2/2 = 4, and 4/5 = 0.8 of a batch.
     */
    private BigDecimal calculateDistributionFixed(List<CalculationItemSaleEvent> sortedGroupItems, BigDecimal groupAmount,
            BigDecimal sumOrPercent, BigDecimal targetAmount) {
        // currAmount - текущее количество блюд
        BigDecimal currAmount = BigDecimal.ZERO;
        // payTotalAmount - количество продаж с учетом числа участников
        BigDecimal payTotalAmount = BigDecimal.ZERO;
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (CalculationItemSaleEvent dish : sortedGroupItems) {
                // The same quantity function is used here as in getTotalAmount, so the target and
                // the running count are measured alike.
                BigDecimal dishAmount = ItemSaleEvent.FUNCTION_DISH_AMOUNT.apply(dish);
                Date saleTime = settings.getTimeFunction().apply(dish);
                Set<User> participants = participationFilter.getParticipants(saleTime, dish.getDepartment());
                BigDecimal participantCount = BigDecimal.valueOf(participants.size());
                if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                    currAmount = currAmount.add(dishAmount);
                    // Quantity math uses the amount strategy, not money rounding, because the
                    // per-participant share stays a dish count until getResultSum.
                    BigDecimal payAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(dishAmount, participantCount);
                    payTotalAmount = payTotalAmount.add(payAmount);
                } else {
                    BigDecimal restAmount = targetAmount.subtract(currAmount);
                    if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal restPayAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(restAmount, participantCount);
                        payTotalAmount = payTotalAmount.add(restPayAmount);
                    }
                    break;
                }
            }
            // This is a number of items sales of group with participant count applied.
            // Now we should average the calculated sum on groupAmount to get fixed involvement for one participant.
            payTotalAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(payTotalAmount, groupAmount);
        }
        BigDecimal bonus = IncentiveHelper.getResultSum(sumOrPercent, payTotalAmount, CalculationType.FIXED);
        return bonus;
    }

    // суммарное количество продаж блюд
    private static BigDecimal getTotalAmount(Collection<CalculationItemSaleEvent> sortedGroupItems) {
        // Sums the dish quantities of all sales in the group; a sale with quantity 2 counts as two
        // dishes toward the batch size.
        return Aggregators.SUM_BIG_DECIMAL.aggregate(Collections2.transform(sortedGroupItems, ItemSaleEvent.FUNCTION_DISH_AMOUNT));
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        // The settings adapter prepares the context for this program; loadDataFromDb is passed
        // through to it unchanged.
        settings.initContext(program, context, loadDataFromDb);
    }
}
