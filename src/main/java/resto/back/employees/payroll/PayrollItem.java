/*
 * Holds one employee's row of a payroll statement: four money amounts that callers build up
 * through the add methods or set directly, plus the balance and emptiness check derived from them.
 * Every amount starts at zero in both constructors, so the arithmetic in getLiabilities never
 * meets a null from construction. The NOT_ZERO predicate lets list builders drop rows where
 * nothing was recorded.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.User;
import resto.utils.DecimalUtils;

/** Строка ведомости о взаиморасчетах с сотрудником */
@DataClass
public class PayrollItem {

    /**
     * Negation of isZero in Guava predicate form; buildPayrollItemsByTransactions uses it to drop
     * rows whose four amounts are all zero.
     */
    public static final Predicate<PayrollItem> NOT_ZERO = payrollItem -> !payrollItem.isZero();

    @NotNull public User employee;
    /** Начальный остаток на начало периода взаиморасчетов */
    @DefaultNumber(0) @NotNull private BigDecimal initialBalance;
    /** Przychody - Начисления сотруднику */
    @DefaultNumber(0) @NotNull private BigDecimal earnings;
    /** Zatrzymania - Удержания из зарплаты */
    @DefaultNumber(0) @NotNull private BigDecimal retained;
    /** Wypłaty - Выплаты */
    @DefaultNumber(0) @NotNull private BigDecimal payed;

    /**
     * Leaves employee null but still zero-fills every amount, so getLiabilities and the add
     * methods work on such an instance without a NullPointerException.
     */
    @SuppressWarnings("unused")
    protected PayrollItem() {
        this.initialBalance = BigDecimal.ZERO;
        this.earnings = BigDecimal.ZERO;
        this.retained = BigDecimal.ZERO;
        this.payed = BigDecimal.ZERO;
    }

    public PayrollItem(@NotNull User employee) {
        this.initialBalance = BigDecimal.ZERO;
        this.earnings = BigDecimal.ZERO;
        this.retained = BigDecimal.ZERO;
        this.payed = BigDecimal.ZERO;
        this.employee = employee;
    }

    @NotNull
    public User getEmployee() {
        return employee;
    }

    /** Начальный остаток на начало периода взаиморасчетов */
    @NotNull
    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    /** Начальный остаток на начало периода взаиморасчетов */
    public void setInitialBalance(@NotNull BigDecimal initialBalance) {
        this.initialBalance = initialBalance;
    }

    /** Przychody - Начисления сотруднику */
    @NotNull
    public BigDecimal getEarnings() {
        return earnings;
    }

    /** Przychody - Начисления сотруднику */
    public void setEarnings(@NotNull BigDecimal earnings) {
        this.earnings = earnings;
    }

    /**
     * BigDecimal is immutable, so the result of add must be reassigned; the same holds for
     * addRetained and addPayed. A negative argument lowers the running total.
     */
    public void addEarning(@NotNull BigDecimal sum) {
        this.earnings = this.earnings.add(sum);
    }

    /** Zatrzymania - Удержания из зарплаты */
    @NotNull
    public BigDecimal getRetained() {
        return retained;
    }

    /** Zatrzymania - Удержания из зарплаты */
    public void setRetained(@NotNull BigDecimal retained) {
        this.retained = retained;
    }

    public void addRetained(@NotNull BigDecimal sum) {
        this.retained = this.retained.add(sum);
    }

    /** Wypłaty - Выплаты */
    @NotNull
    public BigDecimal getPayed() {
        return payed;
    }

    /** Wypłaty - Выплаты */
    public void setPayed(@NotNull BigDecimal payed) {
        this.payed = payed;
    }

    public void addPayed(@NotNull BigDecimal sum) {
        this.payed = this.payed.add(sum);
    }

    /** Расчетный остаток взаиморасчетов с сотрудником */
    public BigDecimal getLiabilities() {
        // Balance = initial + earnings − retained − payed; for example 100 + 500 − 50 − 300 gives
        // 250. A negative result means retentions and payments exceed the opening balance plus
        // accruals.
        return initialBalance.add(earnings).subtract(retained).subtract(payed);
    }

    /**
     * Возвращает true если строка пустая (все суммы равны нулю)
     * @return true если строка пустая (нулевая)
     */
    public boolean isZero() {
        // Requires all four amounts to be null or zero per DecimalUtils, so a row whose amounts
        // cancel out (zero liabilities but nonzero earnings and payments) still counts as non-zero
        // and is kept.
        return DecimalUtils.isNullOrZero(initialBalance) && DecimalUtils.isNullOrZero(earnings)
                && DecimalUtils.isNullOrZero(retained) && DecimalUtils.isNullOrZero(payed);
    }
}
