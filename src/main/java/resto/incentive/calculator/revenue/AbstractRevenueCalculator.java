/*
 * Base of the calculators that reward by the revenue level reached. It holds the revenue
 * settings, prepares contexts through them and gives the revenue the employee had accumulated in
 * the program before the current shift: the revenue entries of the program's revenue period for
 * the moment the shift opened, the shift's own entry excepted. Compensation is calculated unless
 * the calculator only updates revenue.
 */
package resto.incentive.calculator.revenue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.settings.revenue.RevenueLevelSettings;
import resto.index.IntervalCriteria;

public abstract class AbstractRevenueCalculator<T extends IncentiveBase, K extends RevenueLevelSettings<T>> extends IncentiveCalculator {

    @NotNull
    protected final K settings;

    protected AbstractRevenueCalculator(@NotNull IncentiveProgram program, @NotNull K settings) {
        super(program);
        this.settings = settings;
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        settings.initContext(program, context, loadDataFromDb);
    }

    /**
     * Вознаграждение рассчитывается, если калькулятор не только обновляет выручку.
     */
    protected boolean needCalculateCompensation() {
        return !isUpdateRevenueOnly();
    }

    /**
     * Выручка сотрудника по программе на начало смены контекста.
     */
    @NotNull
    protected BigDecimal getRevenueOnShiftBeginning(@NotNull User employee, @NotNull CalculationContext context) {
        CloseSessionEvent session = context.getSingleSession();
        Date shiftBeginning = session.getOpenDate();
        IntervalCriteria<Date> revenuePeriod = program.getRevenuePeriod(shiftBeginning);
        if (revenuePeriod == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = BigDecimal.ZERO;
        for (SessionRevenueEntry entry : RestoServiceLocator.get(LoadedIncentiveData.class)
                .getRevenueEntries(Collections.singleton(employee), program, revenuePeriod)) {
            if (entry.getRevenue() != null && !Objects.equals(entry.getCloseEvent(), session)) {
                result = result.add(entry.getRevenue());
            }
        }
        return result;
    }
}
