/*
 * Pays a revenue incentive on dishes, counting only the part of each dish's sum that falls under
 * the program's payment types. prepareData filters the dishes, groups them by order and gets a
 * corrected sum per dish from IncentiveHelper. It then builds cost and value functions over those
 * sums. doCalculation passes the corrected dishes to RevenueCalculator.calculateCommon, which
 * accumulates revenue levels and pays each dish.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;

/**
 * Калькулятор для расчета вознаграждения по сумме выручки за блюда с возможностью фильтрации по способам оплаты
 * платьежей (наличка, карта и т.д.).
 */
public class DishRevenuePaymentTypeCalculator extends RevenueCalculator<CalculationItemSaleEvent, DishRevenuePaymentTypeSettings>
{
    public DishRevenuePaymentTypeCalculator(IncentiveProgram program, DishRevenuePaymentTypeSettings settings)
    {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee)
    {
        PreparedData preparedData = prepareData(context, employee);

        // Only dishes that received a corrected sum become target items; calculateCommon still
        // applies the revenue item filters to them before accumulating revenue.
        return calculateCommon(
                context,
                employee,
                preparedData.dishCorrectedSums.keySet(),
                preparedData.costFunction,
                preparedData.valueFunction
        );
    }

    private PreparedData prepareData(CalculationContext context, User employee) {
        // The calculation requires the program to filter by payment types and fails otherwise.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        Collection<CalculationItemSaleEvent> filteredDishes = IncentiveHelper.filterItems(
            context,
            settings.getItemsFromContext(context),
            settings.getFilters(),
            program,
            employee);

        // Multimaps.index groups each filtered dish under its order, and the HashMultimap copy is
        // the order-to-dishes map that the correction step takes.
        Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap = HashMultimap.create(
            Multimaps.index(filteredDishes, context::getDishOrder));
        // The corrected sums depend on the session's payment sums per order and on the program's
        // search type; the keys of this map decide which dishes are counted and paid.
        Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums = IncentiveHelper.filterAndCorrectDishSumCofeeHouse(
            context,
            filteredOrderDishMap,
            settings.getSessionOrderPaymentSumMap(context),
            program.getSearchInfo().getSearchType());

        CalculationType calculationType = program.getCalculationType();

        ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction;
        ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction;

        switch (calculationType) {
            case FIXED:// фиксированное вознаграждение
                // In fixed mode the corrected sum drives level accumulation, while the dish
                // quantity is the value passed as the count to IncentiveHelper.getResultSum.
                costFunction = IncentiveHelper.createGetFromMapFunction(dishCorrectedSums);
                valueFunction = IncentiveHelper.createQuantityFunction(CalculationItemSaleEvent.class);
                break;
            case PERCENT: // % от суммы блюда
                // In percent mode the corrected sum serves both as revenue and as the base the
                // percent is applied to.
                costFunction = IncentiveHelper.createGetFromMapFunction(dishCorrectedSums);
                valueFunction = costFunction;
                break;
            default:
                // что-то новое. Но этого сюда не должно попасть
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }

        return new PreparedData(costFunction, valueFunction, dishCorrectedSums);
    }

    /**
     * Carries the two functions and the corrected sums from prepareData to doCalculation.
     */
    private static class PreparedData {
        ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction;
        ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction;
        Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums;

        private PreparedData(ItemFunction<CalculationItemSaleEvent, BigDecimal> costFunction,
                             ItemFunction<CalculationItemSaleEvent, BigDecimal> valueFunction,
                             Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums) {
            this.costFunction = costFunction;
            this.valueFunction = valueFunction;
            this.dishCorrectedSums = dishCorrectedSums;
        }
    }

}
