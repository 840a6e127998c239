/*
 * Base calculator that turns filtered sale items into a fixed or percent incentive payment for one
 * employee in one closed session. Subclasses pass items and a value function to calculateCommon.
 * calculateCommon may share each item's value among participants, sums the results and hands the
 * total to makePayment. makePayment applies the program's compensation value, records the base
 * total as the employee's session revenue and finds or creates the payment.
 */
package resto.incentive.calculator.fixed;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

public class FixedPaymentCalculator<T extends IncentiveBase, K extends TimeAndValueSettings<T>> extends IncentiveCalculator {

    /**
     * Shared with subclasses. It supplies the items, filters, value function and the time function
     * used for the participant lookup.
     */
    protected final K settings;

    public FixedPaymentCalculator(IncentiveProgram program, K settings) {
        super(program);
        this.settings = settings;
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        Collection<T> items = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context),
                settings.getFilters(), program, employee);
        // On the default path, every filtered item contributes whatever the settings' value
        // function returns for it.
        return calculateCommon(items, context, employee, settings.getValueFunction());

    }

    @Nullable
    protected final IncentivePayment calculateCommon(Collection<T> items, CalculationContext context, User employee,
                                                     ItemFunction<T, BigDecimal> valueFunction) {
        // The filter is closed when this block ends, after all items are summed. The distribution
        // function built from it is therefore used only while the filter is open.
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            final ItemFunction<T, BigDecimal> resultFunction = IncentiveHelper.isBonusDistributionApplicable(program) ?
                    createDistributionFunction(participationFilter, valueFunction) : valueFunction;

            // An empty items collection leaves the total at zero, and makePayment then returns
            // null.
            BigDecimal salesSumOrCount = BigDecimal.ZERO;
            for (T item : items) {
                salesSumOrCount = Aggregators.SUM_BIG_DECIMAL.aggregate(salesSumOrCount, resultFunction.apply(item, context));
            }

            return makePayment(context, employee, salesSumOrCount, program.getCalculationType());
        }
    }

    /**
     * Divides each item's value by the number of participants found for the item's time in the
     * session's department. For example, a value of 12 with four participants gives 3.
     */
    private ItemFunction<T, BigDecimal> createDistributionFunction(@NotNull final IncentiveParticipationFilter participationFilter, final ItemFunction<T, BigDecimal> valueFunction) {
        return new ItemFunction<T, BigDecimal>() {
            @Override
            public BigDecimal apply(T item, CalculationContext context) {
                Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(item), context.getSingleSession().getDepartment());
                return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(valueFunction.apply(item, context), BigDecimal.valueOf(participants.size()));
            }
        };
    }

    /**
     * Returns null when either the base total or the computed result is null or zero. In that case
     * no revenue is recorded.
     */
    @Nullable
    protected final IncentivePayment makePayment(CalculationContext context, User employee, BigDecimal salesSumOrCount,
                                                 CalculationType calculationType) {
        BigDecimal result = null;
        if (!DecimalUtils.isNullOrZero(salesSumOrCount)) {
            BigDecimal fixedOrPercent = program.getFixedCompensationValue();
            // getResultSum combines the program's fixed compensation value with the total
            // according to the given calculation type. The subclasses' percent paths pass PERCENT
            // here.
            result = IncentiveHelper.getResultSum(fixedOrPercent, salesSumOrCount, calculationType);
        }

        if (DecimalUtils.isNullOrZero(result)) {
            return null;
        }

        CloseSessionEvent session = context.getSingleSession();
        // The revenue entry receives the base sum or count, not the computed payment. This happens
        // before the payment is found or created.
        updateRevenue(employee, salesSumOrCount, session);

        return IncentiveHelper.findOrCreatePayment(result, program, employee, null, session);
    }

    /**
     * Gets IncentiveCalculation through the service locator and sets, rather than adds to, the
     * revenue of this program's entry for the session and employee.
     */
    private void updateRevenue(User employee, BigDecimal salesSumOrCount, CloseSessionEvent session) {
        IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);
        SessionRevenueEntry revenueEntry = incentiveCalculation.getOrCreateRevenueEntry(program, session, employee);
        revenueEntry.setRevenue(salesSumOrCount);
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        settings.initContext(program, context, loadDataFromDb);
    }

}
