/*
 * Persistent scheduled outgoing payment for one due date and department, generated from a
 * scheduled payment request. Its constructor stores the outgoing payment type through
 * setPaymentType, and getPaymentType is fixed to the same constant. The class is loaded through
 * the keyed timetable item loader, and its string form adds the type and formatted due date.
 */
package resto.back.payments.schedule;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
public class ScheduledPayment extends AbstractScheduledPayment {

    /** Хибернейт */
    @ConstructorWithoutArgs
    protected ScheduledPayment() {
        super();
    }

    public ScheduledPayment(final Guid id,
                            @NotNull final String number,
                            @NotNull final Date dueDate,
                            @NotNull final DepartmentEntity department,
                            @NotNull final AbstractScheduledPaymentRequest paymentRequest) {
        super(id, number, dueDate, department, paymentRequest);
        // Keeps the type stored in the base consistent with the getPaymentType override.
        setPaymentType(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT);
    }

    @NotNull
    @Override
    public ScheduledPaymentType getPaymentType() {
        return ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
    }

    @Override
    protected String toStringOverride() {
        // Appends ", SCHEDULED_OUTGOING_PAYMENT" and the due date formatted by
        // DateUtils.DATE_FORMAT to the base text.
        return String.format("%s, %s %s", super.toStringOverride(), getPaymentType(), DateUtils.DATE_FORMAT.format(getDueDate()));
    }
}
