/*
 * Computes a shift incentive from revenue levels. Each key of the program's compensation map is a
 * revenue threshold, and its value is a fixed amount or a percent. doCalculation filters the
 * target items and hands them to calculateCommon. calculateCommon first walks the revenue items in
 * time order, adding each cost to the revenue earned before the shift, and records when each level
 * was reached. It then pays every target item at the level in force at that item's time, possibly
 * splitting each bonus among participants. Finally it stores the session's own revenue on the
 * revenue entry and returns a payment tagged with the highest level recorded.
 */
package resto.incentive.calculator.revenue;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;
import resto.utils.DecimalUtils;

/**
 * Общий калькулятор по сумме выручек за смену
 */
public class RevenueCalculator<T extends IncentiveBase, K extends RevenueLevelSettings<T>> extends AbstractRevenueCalculator<T, K>
{

    public RevenueCalculator(IncentiveProgram program, K settings)
    {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee)
    {
        // Only the settings' filters apply here; the revenue item filters are applied later inside
        // calculateCommon, so the items paid and the items counted toward revenue can differ.
        Collection<T> targetItems = IncentiveHelper.filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program, employee);

        return calculateCommon(
                context,
                employee,
                targetItems,
                settings.getCostFunction(),
                settings.getValueFunction());
    }

    /**
     * Общий расчет вознаграждения по выручке.
     *
     * @param context        контекст
     * @param employee       сотрудник
     * @param targetItems    целевые объекты учета, которые используется для суммирования и расчета вознаграждения
     * @param costFunction   функция получения стоимости
     * @param valueFunction  функция получения значения процента или количества
     * @return расчитанное вознаграждение
     */
    @Nullable
    protected IncentivePayment calculateCommon(
            CalculationContext context, User employee,
            Collection<T> targetItems,
            ItemFunction<T, BigDecimal> costFunction,
            ItemFunction<T, BigDecimal> valueFunction)
    {
        // Copied into a TreeMap so that floorKey and ceilingKey can find the nearest threshold for
        // a running total.
        TreeMap<BigDecimal, BigDecimal> compensation = new TreeMap<>(program.getRevenueCompensationMap());

        Function<T, Date> timeFunction = settings.getTimeFunction();

        // Only target items that also pass the revenue item filters add to revenue. Sorting them
        // by time makes the running total below grow in the order the sales happened, and the
        // recorded level dates depend on that order.
        List<T> revenueItems = new ArrayList<>(IncentiveHelper.filterItems(context, targetItems, settings.getRevenueItemFilters(), program, employee));
        revenueItems.sort(Ordering.<Date>natural().onResultOf(timeFunction));

        // выручка на начало смены
        BigDecimal currRevenue = getRevenueOnShiftBeginning(employee, context);

        //  текущий уровень выручки
        BigDecimal startRevenue = currRevenue;

        // Мапа, содержащая даты и уровни от которых идет оплата
        TreeMap<Date, BigDecimal> levelDateFrom = new TreeMap<>();
        // Множество, состоящее из набранных уровней
        Set<BigDecimal> reachedLevels = new HashSet<>();

        boolean revenueLevelFrom = program.isRevenueAmountTypeFrom();
        // Sums only this session's revenue items, while startRevenue also includes the pre-shift
        // revenue; this value is what gets stored on the revenue entry.
        BigDecimal sessionRevenue = BigDecimal.ZERO;

        // находим дату получения уровня от которой идет оплата
        for (T revenueItem : revenueItems) {
            BigDecimal itemCost = costFunction.apply(revenueItem, context);
            startRevenue = startRevenue.add(itemCost);
            sessionRevenue = sessionRevenue.add(itemCost);
            // From mode takes the highest level not above the running total, and interval mode
            // takes the lowest level not below it. With levels 1000 and 5000 and a total of 3000,
            // from mode gives 1000 and interval mode gives 5000. At 6000, from mode gives 5000 and
            // interval mode finds nothing.
            BigDecimal closestLevel = revenueLevelFrom ? compensation.floorKey(startRevenue) :
                    compensation.ceilingKey(startRevenue);
            // Null means the total is still under the lowest level (from mode) or already above
            // the highest level (interval mode); such an item records no date.
            if (closestLevel == null) {
                // уровень не найден
                continue;
            }

            Date itemTime = timeFunction.apply(revenueItem);
            // Заполняем по условию - уровень от которого идет оплата
            if (revenueLevelFrom) {
                // если в множестве не содержится уровень
                if (!reachedLevels.contains(closestLevel)) {
                    // Only the first item that reaches a level is recorded, so each level is keyed
                    // by the moment it was first reached.
                    reachedLevels.add(closestLevel);
                    levelDateFrom.put(itemTime, closestLevel);
                }
            } else {
                // иначе запоминаем каждый найденный уровень
                reachedLevels.add(closestLevel);
                // Every item is recorded with its current interval level. Items sharing a
                // timestamp overwrite each other, and the later one in sort order wins.
                levelDateFrom.put(itemTime, closestLevel);
            }
        }

        // если уровни не достигнуты, определяем уровень по выручке на начало смены
        if (!revenueLevelFrom && reachedLevels.isEmpty()) {
            // Pre-shift revenue above every threshold falls back to the highest level, keyed at
            // the latest possible date as the only entry so every item time finds it.
            BigDecimal currRevenueLevel = defineRevenueLevel(currRevenue);
            levelDateFrom.put(new Date(Long.MAX_VALUE), currRevenueLevel);
        }

        CalculationType calculationType = program.getCalculationType();
        // When distribution applies, each item's bonus is divided among the participants present
        // at that item's time in the context's department.
        boolean distributionApplicable = IncentiveHelper.isBonusDistributionApplicable(program);
        BigDecimal result = BigDecimal.ZERO;

        // Фильтр участников нужен для расчета разделения вознаграждения
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (T targetItem : targetItems) {
                Date itemTime = timeFunction.apply(targetItem);
                // берем ближайший уровень до времени объекта (floor) или после него (ceiling)
                Map.Entry<Date, BigDecimal> payEntry = (revenueLevelFrom ? levelDateFrom.floorEntry(itemTime) : levelDateFrom.ceilingEntry(itemTime));

                // From mode pays an item at the last level reached at or before its time; interval
                // mode pays at the first entry recorded at or after it. With no entry, for example
                // a sale before the first level was reached in from mode, the item earns nothing.
                if (payEntry == null) {
                    continue;
                }
                BigDecimal revenueLevel = payEntry.getValue();
                // Levels in levelDateFrom come from the compensation keys, so this lookup returns
                // the amount or percent configured for that level.
                BigDecimal fixedOrPercent = compensation.get(revenueLevel);

                BigDecimal itemSumOrCount = valueFunction.apply(targetItem, context);
                BigDecimal bonus = distributionApplicable ?
                        calculateDistributedSum(fixedOrPercent, itemSumOrCount, calculationType,
                                participationFilter.getParticipants(itemTime, context.getDepartment())) :
                        IncentiveHelper.getResultSum(fixedOrPercent, itemSumOrCount, calculationType);
                result = result.add(bonus);
            }
        }

        // The session revenue is stored whether or not a payment is produced below.
        SessionRevenueEntry revenueEntry = RestoServiceLocator.get(IncentiveCalculation.class).getOrCreateRevenueEntry(
                program, context.getSingleSession(), employee);
        revenueEntry.setRevenue(sessionRevenue);

        // A non-zero result means at least one item found a pay entry, so levelDateFrom is not
        // empty and Collections.max has a value. The payment carries the highest level recorded,
        // not necessarily the level each item was paid at.
        if (needCalculateCompensation() && !DecimalUtils.isNullOrZero(result)) {
            // Берем самый большой уровень
            BigDecimal maxRevenueLevel = Collections.max(levelDateFrom.values());
            return IncentiveHelper.findOrCreatePayment(result, program, employee, maxRevenueLevel, context.getSingleSession());
        }
        // Null when no compensation is needed or the summed bonus is zero.
        return null;
    }

    /**
     * Высчитываем результирующую сумму,
     * учитывая возможное разделение.
     *
     * @param fixedOrPercent   фиксированный размер или процент
     * @param itemSumOrCount   сумма на блюде или количество блюд
     * @param calculationType  тип расчета
     * @param participants     участники
     * @return посчитанная сумма
     */
    protected BigDecimal calculateDistributedSum(
            BigDecimal fixedOrPercent,
            BigDecimal itemSumOrCount,
            CalculationType calculationType,
            @NotNull Set<User> participants) {

        // Each participant receives the full item bonus divided by the participant count; for
        // example, 100 among 4 participants gives 25, with rounding done by
        // DecimalUtils.DEFAULT_DECIMAL_STRATEGY.
        BigDecimal participantsCount = BigDecimal.valueOf(participants.size());
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                IncentiveHelper.getResultSum(fixedOrPercent, itemSumOrCount, calculationType),
                participantsCount);
    }

    /**
     * Найти уровень оплаты для накопленной суммы.
     *
     * @param accumulatedSum накопленная выручка
     * @return найденный уровень
     */
    @Nullable
    protected BigDecimal defineRevenueLevel(BigDecimal accumulatedSum)
    {
        // Uses the same thresholds as the compensation map in calculateCommon. With levels 1000
        // and 5000, a sum of 3000 gives 1000 in from mode and 5000 in interval mode.
        TreeSet<BigDecimal> levels = new TreeSet<>(program.getRevenueCompensationMap().keySet());
        BigDecimal foundRevenueLevel;
        // PayFrom - берем ближайший уровень не больше суммы
        if (program.isRevenueAmountTypeFrom()){
            // Null when the sum is below every level.
            foundRevenueLevel = levels.floor(accumulatedSum);
        } else {
            // PayInterval - берем ближайший уровень не меньше суммы
            foundRevenueLevel = levels.ceiling(accumulatedSum);
            // A sum above every level, such as 7000 with the levels above, falls back to the
            // highest level, 5000; levels.last throws NoSuchElementException if the program
            // defines no levels.
            if (foundRevenueLevel == null) {
                // последний уровень
                foundRevenueLevel = levels.last();
            }
        }
        return foundRevenueLevel;
    }

}
