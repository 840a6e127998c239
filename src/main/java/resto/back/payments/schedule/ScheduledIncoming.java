/*
 * Persistent scheduled incoming payment for one due date and department, created from a scheduled
 * payment request. The constructor stores the incoming payment type through setPaymentType, while
 * getPaymentType always returns that constant. The class is loaded through the keyed timetable
 * item loader and adds the type and formatted due date to the base string form.
 */
package resto.back.payments.schedule;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
public class ScheduledIncoming extends AbstractScheduledPayment {

    /** Хибернейт */
    public ScheduledIncoming() {
        super();
    }

    public ScheduledIncoming(final Guid id,
                             @NotNull final String number,
                             @NotNull final Date dueDate,
                             @NotNull final DepartmentEntity department,
                             @NotNull final AbstractScheduledPaymentRequest paymentRequest) {
        super(id, number, dueDate, department, paymentRequest);
        // Records the type in the base state as well, so any base code that reads it agrees with
        // the getPaymentType override.
        setPaymentType(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT);
    }

    @Override
    @NotNull
    public ScheduledPaymentType getPaymentType() {
        return ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT;
    }

    @Override
    protected String toStringOverride() {
        // Appends ", SCHEDULED_INCOMING_PAYMENT" and the due date formatted by
        // DateUtils.DATE_FORMAT to the base text.
        return String.format("%s, %s %s", super.toStringOverride(), getPaymentType(), DateUtils.DATE_FORMAT.format(getDueDate()));
    }
}
