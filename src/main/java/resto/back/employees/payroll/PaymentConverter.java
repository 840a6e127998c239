/*
 * Converts between an hourly rate and a monthly salary for roles on the steady-salary schedule,
 * scaling by the working hours per month read from the stored SalarySettings. Any other schedule,
 * or a null one, leaves the amount unchanged.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.SalarySettings;
import resto.back.employees.dao.SalarySettingsDao;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;

public class PaymentConverter {
    public static BigDecimal convertSalaryFromPaymentPerHour(@NotNull BigDecimal payment, @NotNull BigDecimal steadySalary, @Nullable RoleScheduleType scheduleType) {
        if (!isNeedConversion(scheduleType)) {
            return payment;
        }
        
        // A set, non-zero steady salary takes precedence over deriving one from the hourly rate.
        if (!DecimalUtils.isNullOrZero(steadySalary)) {
            return steadySalary;
        }

        return convertSalaryFromPaymentPerHour(payment);
    }

    public static @NotNull BigDecimal convertSalaryFromPaymentPerHour(@NotNull BigDecimal payment) {
        BigDecimal hoursPerMonth = getWorkingHoursPerMonth();

        // Example: a rate of 250 with 160 hours per month gives 40000; no rounding is applied.
        return payment.multiply(hoursPerMonth);
    }

    public static BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal salary, @Nullable RoleScheduleType scheduleType) {
        if (!isNeedConversion(scheduleType)) {
            return salary;
        }

        return convertPaymentPerHourFromSalary(salary);
    }

    public static @NotNull BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal salary) {
        BigDecimal hoursPerMonth = getWorkingHoursPerMonth();

        if (BigDecimal.ZERO.compareTo(hoursPerMonth) == 0) {
            throw new IllegalArgumentException("Working hours per day should not be 0");
        }

        // Example: 40000 over 168 hours is 238.0952..., rounded up to two places as 238.10.
        return salary.divide(hoursPerMonth, 2, RoundingMode.UP);
    }

    private static boolean isNeedConversion(@Nullable RoleScheduleType scheduleType) {
        if (scheduleType == null)
            return false;

        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

    private static BigDecimal getWorkingHoursPerMonth() {
        // Settings are fetched through the service locator on every call, and the singleton is
        // created if it does not exist yet.
        SalarySettingsDao salarySettingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
        SalarySettings settings = salarySettingsDao.getOrCreateSingleton();
        return new BigDecimal(settings.getWorkingHoursPerMonth());
    }
}
