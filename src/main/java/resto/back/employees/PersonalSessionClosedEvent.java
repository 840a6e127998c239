/*
 * Persistent event for a closed personal session: the inherited event date is the closing time,
 * while the opening time and role are stored here. It also derives the session length, hours
 * worked and a department match used when merging attendance entries.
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

import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.FrontSourceEntity;
import resto.devices.Terminal;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.ICafeSession;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Событие закрытия личной смены
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PSCE")
@FrontSourceEntity
public class PersonalSessionClosedEvent extends UserActionEvent {
    /**
     * Время открытия ЛС
     */
    @NotNull
    private Date dateOpened = null;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Role role;

    // for hibernate
    @SuppressWarnings("unused")
	protected PersonalSessionClosedEvent() {
    }

    @Deprecated
    public PersonalSessionClosedEvent(final DateInterval interval) {
        // Takes the role from the main role of the user returned by
        // TerminalSessionImpl.getUserSafe, not from the interval.
        this(interval.getDateFrom(), interval.getDateTo(), TerminalSessionImpl.getUserSafe().getMainRole());
    }

    public PersonalSessionClosedEvent(@NotNull Date dateOpened, Date dateClosed, @NotNull Role role) {
        super(dateClosed, UserActionEventType.PERSONAL_SESSION_CLOSE, null);
        this.role = role;
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    public PersonalSessionClosedEvent(@NotNull Date dateOpened, Date date, User user,
                                      @NotNull Role role, Terminal terminal, ICafeSession session) {
        super(date, UserActionEventType.PERSONAL_SESSION_CLOSE, user, terminal, session);
        this.role = role;
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    @NotNull
    public Date getDateOpened() {
        return dateOpened;
    }

    /**
     * Equals {@code getDate()}
     *
     * @return время закрытия ЛС
     */
    @NotNull
    public Date getDateClosed() {
        return getDate();
    }

    public void setDateOpened(@NotNull Date dateOpened) {
        this.dateOpened = DateUtils.copyDateNotNull(dateOpened);
    }

    public long getSessionLengthMillis() {
        return getDate().getTime() - getDateOpened().getTime();
    }

    /**
     * Integer division of milliseconds by 1000 and 36 yields truncated hundredths of an hour,
     * which movePointLeft(2) turns into hours. Example: 5,400,000 ms gives 5400 s, then 150, then
     * 1.50 hours, before rounding by the money strategy.
     */
    public BigDecimal getHoursWorked() {
        //хак, чтобы был правильный результат, после умножения - на 100 и после деления - на 100
        return DecimalUtils.MATH_MONEY_STRATEGY.round(
                new BigDecimal(getSessionLengthMillis() / 1000 / 36).movePointLeft(2));
    }

    public User getEmployee() {
        return getUser();
    }
    @Nullable
    public Role getRole() {
            return role;
        }

    /**
     * An event without a department matches every entry; otherwise departments must be equal.
     */
    boolean isInSameDepartment(EmployeeAttendanceEntry entry) {
        DepartmentEntity eventDepartment = getDepartment();
        return eventDepartment == null || eventDepartment.equals(entry.getDepartment());
    }

}
