/*
 * A cash-session transaction with an employee as its counteragent: salary and advance payments,
 * penalties, bonuses and incentive payments. The employee is the counteragent of the from part and
 * the optional other counteragent that of the to part. A transaction charged for a planned shift or
 * an attendance keeps their ids (the attendance first) and names them as its cause, so the
 * transactions of a shift or an attendance can be found and recomputed.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * Проводка с контрагентом-сотрудником
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CAT")
public class CounteragentTransaction extends CafeSessionTransaction {
    public static final Property<Guid> SCHEDULE_ITEM_ID = new Property<>("scheduleItemId");
    public static final Property<Guid> ATTENDANCE_ENTRY_ID = new Property<>("attendanceEntryId");
    /**
     * The employee: the counteragent of the from part.
     */
    public static final Property<User> COUNTERAGENT = FROM.getCounteragent();

    /**
     * Смена, за которую начислена проводка.
     */
    @Column(name = "scheduleItem_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid scheduleItemId;

    /**
     * Явка, за которую начислена проводка.
     */
    @Column(name = "attendanceEntry_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid attendanceEntryId;

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CounteragentTransaction() {
    }

    public CounteragentTransaction(Date date, User employee, Account accountFrom, Account accountTo,
                                   @Nullable User counteragent, BigDecimal sum, TransactionType type,
                                   @Nullable ICafeSession session, @Nullable User cashier,
                                   @Nullable AuthData auth, @Nullable Guid causeEventId) {
        super(date, type, accountFrom, accountTo, sum, employee, counteragent, cashier, session, auth, causeEventId);
    }

    /**
     * Сотрудник, по которому проведена проводка.
     */
    public User getEmployee() {
        return getCounteragentFrom();
    }

    /**
     * The employee the transaction is made for: the counteragent of the from part.
     */
    public User getCounteragent() {
        return getEmployee();
    }

    @Nullable
    public EmployeeScheduleItem getScheduleItem() {
        return scheduleItemId != null ? RestoServiceLocator.get(EntityManager.class).get(EmployeeScheduleItem.class, scheduleItemId) : null;
    }

    public void setScheduleItem(@Nullable EmployeeScheduleItem scheduleItem) {
        updating();
        this.scheduleItemId = scheduleItem != null ? scheduleItem.getId() : null;
        update();
    }

    @Nullable
    public EmployeeAttendanceEntry getAttendanceEntry() {
        return attendanceEntryId != null ? RestoServiceLocator.get(EntityManager.class).get(EmployeeAttendanceEntry.class, attendanceEntryId) : null;
    }

    public void setAttendanceEntry(@Nullable EmployeeAttendanceEntry attendanceEntry) {
        updating();
        this.attendanceEntryId = attendanceEntry != null ? attendanceEntry.getId() : null;
        update();
    }

    /**
     * The attendance, else the shift, else the document the transaction was made for.
     */
    @Nullable
    @Override
    public Guid getCauseEntityId() {
        if (attendanceEntryId != null) {
            return attendanceEntryId;
        }
        return scheduleItemId != null ? scheduleItemId : super.getCauseEntityId();
    }

    /**
     * Text shown for the transaction: its comment.
     */
    public String getDetailsString() {
        StringBuilder description = new StringBuilder();
        appendComment(description, comment);
        return description.toString();
    }

    /**
     * Appends a non-blank comment, separated from text already there.
     */
    protected static void appendComment(StringBuilder description, @Nullable String comment) {
        if (StringUtils.isNotBlank(comment)) {
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(comment);
        }
    }
}
