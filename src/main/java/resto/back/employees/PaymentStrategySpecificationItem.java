/*
 * Holds one entry of a payment strategy specification: a role, how that role is scheduled, an
 * hourly rate and a steady salary. The role is set only through the constructors, while the
 * schedule type and both amounts can be changed through setters. Equality compares the two amounts
 * through DecimalUtils rather than BigDecimal.equals. hashCode goes through the matching
 * DecimalUtils.hashCode, so items that are equal also hash alike.
 */
package resto.back.employees;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.DataClassEntityField;
import resto.front.Role;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class PaymentStrategySpecificationItem {


    @NotNull
    private Role role;


    @NotNull
    private RoleScheduleType scheduleType;


    @NotNull
    private BigDecimal paymentPerHour = BigDecimal.ZERO;


    @NotNull
    private BigDecimal steadySalary = BigDecimal.ZERO;


    /**
     * Leaves role and scheduleType null, while paymentPerHour and steadySalary keep their zero
     * field defaults.
     */
    protected PaymentStrategySpecificationItem() {
        role = null;
        scheduleType = null;
    }


    public PaymentStrategySpecificationItem(@NotNull Role role, @NotNull RoleScheduleType scheduleType,
                                            @NotNull BigDecimal paymentPerHour, @NotNull BigDecimal steadySalary) {
        this.role = role;
        this.scheduleType = scheduleType;
        this.paymentPerHour = paymentPerHour;
        this.steadySalary = steadySalary;
    }


    @NotNull
    public Role getRole() {
        return role;
    }


    @NotNull
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }


    public void setScheduleType(@NotNull RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }


    @NotNull
    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }


    public void setPaymentPerHour(@NotNull BigDecimal paymentPerHour) {
        this.paymentPerHour = paymentPerHour;
    }


    @NotNull
    public BigDecimal getSteadySalary() {
        return steadySalary;
    }


    public void setSteadySalary(@NotNull BigDecimal steadySalary) {
        this.steadySalary = steadySalary;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PaymentStrategySpecificationItem that = (PaymentStrategySpecificationItem) o;
        // Role and schedule type are compared with Objects.equals, so two nulls match. The amounts
        // go through DecimalUtils.areEqual, which hashCode has to agree with.
        return Objects.equals(role, that.role) && Objects.equals(scheduleType, that.scheduleType)
                && DecimalUtils.areEqual(paymentPerHour, that.paymentPerHour) &&
                DecimalUtils.areEqual(steadySalary, that.steadySalary);
    }

    @Override
    public int hashCode() {
        // Hashes the amounts through DecimalUtils.hashCode to stay consistent with the
        // DecimalUtils.areEqual comparison in equals. This matters because lists of these items
        // are compared element by element when PaymentTable decides whether a strategy change
        // needs a recompute.
        return Objects.hash(role, scheduleType, DecimalUtils.hashCode(paymentPerHour)
                , DecimalUtils.hashCode(steadySalary));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("role", role)
                .add("scheduleType", scheduleType)
                .add("paymentPerHour", paymentPerHour)
                .toString();
    }
}
