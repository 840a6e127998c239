/*
 * Event of a penalty or bonus given to an employee: the employee, the type, the signed sum
 * (negative for a penalty) and the comment. The event is made by the user of the current terminal
 * session; the matching PenaltyOrBonusTransaction names this event as its cause.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.Property;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.ICafeSession;
import resto.front.User;

/**
 * Событие назначения взыскания или премии.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("POBE")
public class PenaltyOrBonusEvent extends UserActionEvent {
    public static final Property<User> EMPLOYEE = new Property<>("employee");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    private BigDecimal sum;

    // for hibernate
    protected PenaltyOrBonusEvent() {
    }

    public PenaltyOrBonusEvent(@NotNull Date date, @Nullable ICafeSession session, @NotNull BigDecimal sum,
                               @NotNull User employee, @Nullable String comment, @NotNull PenaltyOrBonusType type) {
        super(date, type.isPenalty() ? UserActionEventType.PENALTY : UserActionEventType.BONUS, session);
        this.employee = employee;
        this.penaltyOrBonusType = type;
        this.sum = sum;
        if (comment != null) {
            setComment(comment);
        }
    }

    public User getEmployee() {
        return employee;
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
