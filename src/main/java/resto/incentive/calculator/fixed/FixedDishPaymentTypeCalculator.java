/*
 * Computes a fixed or percent incentive from single dish sales, counting only the part of each
 * order paid with the program's payment types. doCalculation filters the sale events and groups
 * them by their order. IncentiveHelper.filterAndCorrectDishSumCofeeHouse then returns the dishes
 * that remain, each with a corrected sum. Those dishes go through calculateCommon, inherited from
 * FixedPaymentCalculator. The settings adapter supplies the items, filters, session/order payment
 * map and time function.
 */
package resto.incentive.calculator.fixed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SearchType;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

/**
 * Фиксированная оплата от блюда с учетом типа оплаты.
 * <p/>
 * см. также {@link IncentiveHelper#filterAndCorrectDishSumCofeeHouse}
 */

public class FixedDishPaymentTypeCalculator extends FixedPaymentCalculator<CalculationItemSaleEvent, PaymentTypeSettingsAdapter<CalculationItemSaleEvent>> {

    public FixedDishPaymentTypeCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<CalculationItemSaleEvent> settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        // This calculator needs a program that filters by payment types. Without that, it fails at
        // once with a RestoException instead of returning a payment.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }
        Collection<CalculationItemSaleEvent> filteredDishes = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);
        // The outer key is the session id and the inner key is the order id, each mapping to a
        // BigDecimal. The map is passed unchanged to the correction step below.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);

        // группируем отфильтрованные блюда по заказу
        final Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap =
                HashMultimap.create(Multimaps.index(filteredDishes, context::getDishOrder));

        // This map decides both which dishes count and how much. Only its keys reach
        // calculateCommon, so a dish dropped here adds nothing, even under FIXED where quantity is
        // counted.
        final Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums =
                IncentiveHelper.filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderPaymentMap, program.getSearchInfo().getSearchType());

        // для фиксированной суммы считаем количество, иначе берем скорректированную сумму блюда
        ItemFunction<CalculationItemSaleEvent, BigDecimal> resultFunction =
                (program.getCalculationType() == CalculationType.FIXED) ?
                        IncentiveHelper.createQuantityFunction(CalculationItemSaleEvent.class) :
                        new ItemFunction<CalculationItemSaleEvent, BigDecimal>() {
                            // Reads the corrected sum captured in dishCorrectedSums. Every item
                            // that calculateCommon gives this function is a key of that map, so
                            // the lookup finds an entry.
                            @Override
                            public BigDecimal apply(CalculationItemSaleEvent item, CalculationContext context) {
                                return dishCorrectedSums.get(item);
                            }
                        };

        // When bonus distribution applies, calculateCommon divides each dish's quantity or
        // corrected sum by the number of participants before adding it to the total.
        return calculateCommon(dishCorrectedSums.keySet(), context, employee,  resultFunction);
    }

    /**
     * Corrects dish sums the same way as doCalculation and totals them through calculateSumTotal.
     * It always builds the payment as PERCENT, whatever the program's calculation type is.
     */
    @Nullable
    private IncentivePayment calculatePercentPaymentType(CalculationContext context, User employee,
                                                         Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap,
                                                         Map<Guid, Map<Guid, BigDecimal>> sessionOrderSumMap) {

      SearchType searchType = program.getSearchInfo().getSearchType();

        final Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums = IncentiveHelper.filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderSumMap, searchType);

        BigDecimal sumTotal = calculateSumTotal(context, dishCorrectedSums);

        return makePayment(context, employee, sumTotal, CalculationType.PERCENT);
    }

    /**
     * Without bonus distribution, the total is the plain sum of the corrected dish sums. With it,
     * each dish sum is divided by the number of participants found for that dish's time in the
     * session's department. For example, a 300 dish with three participants adds 100.
     */
    private BigDecimal calculateSumTotal(CalculationContext context, Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums) {
        BigDecimal sumTotal = BigDecimal.ZERO;

        if (!IncentiveHelper.isBonusDistributionApplicable(program)) {
            sumTotal = Aggregators.SUM_BIG_DECIMAL.aggregate(dishCorrectedSums.values());
        } else {

            // One filter serves the whole loop. Try-with-resources closes it when the loop ends,
            // even if a division throws.
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {

                for (Map.Entry<CalculationItemSaleEvent, BigDecimal> entry : dishCorrectedSums.entrySet()) {
                    final CalculationItemSaleEvent dish = entry.getKey();
                    final BigDecimal dishSum = entry.getValue();
                    Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(dish), context.getSingleSession().getDepartment());
                    BigDecimal distributedSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(dishSum, BigDecimal.valueOf(participants.size()));
                    sumTotal = sumTotal.add(distributedSum);
                }
            }
        }

        return sumTotal;
    }

    /**
     * Context loading is handed to the settings adapter together with this program.
     */
    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        settings.initContext(program, context, loadDataFromDb);
    }
}
