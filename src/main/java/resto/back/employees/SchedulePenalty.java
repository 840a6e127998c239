/*
 * Automatic penalty for breaking a shift's schedule: coming late or leaving early by more than
 * the threshold in minutes. Of the penalties of one kind, the payroll charges the one with the
 * highest threshold below the minutes late or early.
 */
package resto.back.employees;

import java.math.BigDecimal;

import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;

/**
 * Штраф за нарушение графика смены
 */
public class SchedulePenalty extends AutoPenaltyType {

    /**
     * Порог в минутах, после которого начисляется штраф.
     */
    @Updatable
    private int tresholdMinutes;

    private SchedulePenaltyType type;

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    protected SchedulePenalty() {
    }

    public SchedulePenalty(Guid id, LocalizedMessages resourceId, LocalizedMessages notationResourceId,
                           BigDecimal sum, int tresholdMinutes, SchedulePenaltyType type) {
        super(id, resourceId, notationResourceId, sum, null);
        this.tresholdMinutes = tresholdMinutes;
        this.type = type;
    }

    public int getTresholdMinutes() {
        return tresholdMinutes;
    }

    public SchedulePenaltyType getType() {
        return type;
    }
}
