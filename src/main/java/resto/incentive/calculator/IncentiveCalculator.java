/*
 * Computes the payments of one incentive program. initContext prepares a calculation context
 * (loads what the program needs beyond the session's sales), and doCalculation gives the payment
 * of one employee for one context, or null when nothing is due or nothing changed. A calculator
 * set to update revenue only records the revenue and pays nothing.
 */
package resto.incentive.calculator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentivePayment;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationContext;

public abstract class IncentiveCalculator {

    @NotNull
    protected final IncentiveProgram program;

    /**
     * Только обновление выручки, без расчета вознаграждения.
     */
    private boolean updateRevenueOnly;

    protected IncentiveCalculator(@NotNull IncentiveProgram program) {
        this.program = program;
    }

    @NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    /**
     * Вознаграждение сотрудника по контексту.
     */
    @Nullable
    public abstract IncentivePayment doCalculation(CalculationContext context, User employee);

    /**
     * Prepares the context for this program's calculation.
     *
     * @param loadDataFromDb read the extra data from the database instead of the loaded entities
     */
    public abstract void initContext(CalculationContext context, boolean loadDataFromDb);

    public boolean isUpdateRevenueOnly() {
        return updateRevenueOnly;
    }

    public void setUpdateRevenueOnly(boolean updateRevenueOnly) {
        this.updateRevenueOnly = updateRevenueOnly;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + program + "}";
    }
}
