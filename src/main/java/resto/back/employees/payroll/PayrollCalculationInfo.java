/*
 * Pay terms of one role of an employee over a date range: hourly rate, steady salary, salary
 * department, role and schedule type. Payroll calculation works on these, whether they come from
 * a payment strategy or from one of its specification items.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;
import resto.front.User;
import resto.utils.DecimalUtils;

public interface PayrollCalculationInfo {

    BigDecimal getPaymentPerHour();

    BigDecimal getSteadySalary();

    DepartmentEntity getSalaryDepartment();

    void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment);

    User getEmployee();

    @Nullable
    Role getRole();

    void setRole(Role role);

    RoleScheduleType getScheduleType();

    void setScheduleType(RoleScheduleType scheduleType);

    Date getDateFrom();

    void setDateFrom(Date dateFrom);

    Date getDateTo();

    void setDateTo(Date dateTo);

    /**
     * Same pay terms, whatever the dates.
     */
    static boolean equalsIgnoringDates(@NotNull PayrollCalculationInfo first, @NotNull PayrollCalculationInfo second) {
        return DecimalUtils.areEqual(first.getPaymentPerHour(), second.getPaymentPerHour())
                && DecimalUtils.areEqual(first.getSteadySalary(), second.getSteadySalary())
                && Objects.equals(first.getSalaryDepartment(), second.getSalaryDepartment())
                && Objects.equals(first.getEmployee(), second.getEmployee())
                && Objects.equals(first.getRole(), second.getRole())
                && first.getScheduleType() == second.getScheduleType();
    }
}
