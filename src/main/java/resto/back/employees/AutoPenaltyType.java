/*
 * A penalty type that the payroll charges by itself, without a manager: for a missed shift or for
 * breaking the shift's schedule. calculcateSumFor gives the penalty charged for a shift with the
 * given preliminary pay; an automatic penalty is its configured sum.
 */
package resto.back.employees;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.Role;
import resto.localization.LocalizedMessages;

public abstract class AutoPenaltyType extends PenaltyOrBonusType {

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    protected AutoPenaltyType() {
    }

    protected AutoPenaltyType(Guid id, LocalizedMessages resourceId, LocalizedMessages notationResourceId,
                              BigDecimal sum, @Nullable Role role) {
        super(id, resourceId, true, notationResourceId, sum, role, false);
    }

    /**
     * Сумма штрафа за смену.
     *
     * @param preliminaryPay предварительная оплата смены
     */
    @NotNull
    public BigDecimal calculcateSumFor(@Nullable BigDecimal preliminaryPay) {
        return getSum() != null ? getSum().abs() : BigDecimal.ZERO;
    }
}
