/*
 * Source of employees' payment strategies by date, and of the main role they give.
 */
package resto.back.employees;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.Role;
import resto.front.User;

public interface PaymentStrategyProvider {

    /**
     * Payment strategy of the employee in force at the date, or null.
     */
    @Nullable
    PaymentStrategy getPaymentStrategy(@NotNull User employee, @NotNull Date date);

    @Nullable
    Role getEffectiveMainRole(@NotNull User employee, @NotNull Date date);

    @Nullable
    Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date);
}
