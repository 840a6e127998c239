/*
 * Represents one employee attendance shift as a cached Hibernate entity. It adds to the base
 * interval entry a personal-session start and end, a close-event id, a comment, an attendance
 * type, and manual-confirmation and auto-close flags. Every setter wraps its field change between
 * updating() and update(). runWithRecomputeOverride brackets any change with payroll undo and
 * reprocessing. Static Guava predicates and functions expose state for collection filtering and
 * mapping, and static helpers cut seconds and nanoseconds off dates and intervals.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.dao.LoadedEmployeeData;
import resto.back.employees.payroll.PayrollCalculation;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@Entity
@RootCachedEntity(loader=LoadedEmployeeData.EntryLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
	// The index covers the employee column together with personalSessionEnd, matching queries that
	// look up an employee's sessions by their end.
	@TableIndex(columnNames={"employee", "personalSessionEnd"})
})
public class EmployeeAttendanceEntry extends EmployeeIntervalEntry {
	// Used only for trace output in getWorkedMinutesFor.
	private static final RestoLogger LOG = RestoLogger.getLogger();

    // The strings name the persisted fields declared below, so they must be kept in step if a
    // field is renamed.
    public final static ComparableProperty<Date> PERSONAL_SESSION_START = new ComparableProperty<Date>("personalSessionStart");
    public final static ComparableProperty<Date> PERSONAL_SESSION_END = new ComparableProperty<Date>("personalSessionEnd");

    // True also for entries closed only through dateTo, with no personal session at all.
    public static final Predicate<EmployeeAttendanceEntry> PREDICATE_IS_CLOSED = new Predicate<EmployeeAttendanceEntry>() {
        @Override
        public boolean apply(EmployeeAttendanceEntry attendanceEntry) {
            return attendanceEntry.isClosed();
        }
    };

    // Delegates to isConfirmed, which in practice tests only that dateTo is set.
    public static final Predicate<EmployeeAttendanceEntry> PREDICATE_IS_CONFIRMED = new Predicate<EmployeeAttendanceEntry>() {
        @Override
        public boolean apply(EmployeeAttendanceEntry attendanceEntry) {
            return attendanceEntry.isConfirmed();
        }
    };

	public static final Function<EmployeeAttendanceEntry, Date> FUNCTION_PERSONAL_SESSION_END = new Function<EmployeeAttendanceEntry, Date>() {
		@Override
		public Date apply(EmployeeAttendanceEntry input) {
			return input.getPersonalSessionEnd();
		}
	};

    // Either end of the resulting interval may be null while the session is open or was never
    // personal.
    public static final Function<EmployeeAttendanceEntry, DateInterval> FUNCTION_PERSONAL_DATE_INTERVAL = new Function<EmployeeAttendanceEntry, DateInterval>() {
        @Override
        public DateInterval apply(EmployeeAttendanceEntry input) {
            return input.getPersonalSessionDateInterval();
        }
    };

    public static final Function<EmployeeAttendanceEntry, AttendanceType> FUNCTION_ATTENDANCE_TYPE = new Function<EmployeeAttendanceEntry, AttendanceType>() {
        @Override
        public AttendanceType apply(EmployeeAttendanceEntry input) {
            return input.getAttendanceType();
        }
    };

    public static final Function<EmployeeAttendanceEntry, BigDecimal> FUNCTION_PAY_RATE = new Function<EmployeeAttendanceEntry, BigDecimal>() {
        @Override
        public BigDecimal apply(EmployeeAttendanceEntry input) {
            return input.getPayRate();
        }
    };

    // Maps a missing attendance type to PRESENCE; see getStatus.
    public static final Function<EmployeeAttendanceEntry, AttendanceStatus> FUNCTION_STATUS = new Function<EmployeeAttendanceEntry, AttendanceStatus>() {
        @Override
        public AttendanceStatus apply(EmployeeAttendanceEntry input) {
            return input.getStatus();
        }
    };

    /** Id события закрытия смены */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "closeEvent_id")
    @DefaultNull
    private Guid closeEventId;

    /** Комментарий */
    @Column(length = 2000)
    @DefaultString("")
    private String comment;

    /** Дата начала смены (в отрытом состоянии вместе с dateTo=NULL) */
    @DefaultNull
    private Date personalSessionStart;

    /** Дата конца смены */
    @DefaultNull
    private Date personalSessionEnd;

    /** Расчетный тип времени */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private AttendanceType attendanceType;

    /** Смена подтверждена вручную */
    @DefaultBool(false)
    private boolean confirmedManually = false;

    /** Признак того, что смена закрыта автоматически */
    @DefaultBool(false)
    private boolean autoClosed = false;

    // No-argument constructor used when the entity is loaded from persistence.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeAttendanceEntry() {}

    public EmployeeAttendanceEntry(Date dateFrom, @Nullable Date dateTo, @NotNull User employee, @NotNull Role role,
                                   @NotNull DepartmentEntity department) {
		// Each new entry gets a fresh Guid.
		super(Guid.next(), dateFrom, dateTo, employee, role, department);
        // The comment starts empty rather than null, matching the column default.
        comment = "";
	}

    /**
     * Конструктор смены, открытой по личной сессии.
     * @param dateFrom - дата начала смены
     * @param employee - сотрудник
     * @param role - роль, с которой работает сотрудник
     * @param department - подразделение, для которого работает сотрудник
     */
    public EmployeeAttendanceEntry(Date dateFrom, @NotNull User employee, @NotNull Role role,
                                   @NotNull DepartmentEntity department) {
        this(dateFrom, null, employee, role, department);
        // The start is copied, so later mutation of the caller's Date cannot move the stored
        // start. dateTo stays null, leaving the shift open.
        personalSessionStart = new Date(dateFrom.getTime());
    }

    @Deprecated
	public EmployeeAttendanceEntry(Date dateFrom, @Nullable Date dateTo, @NotNull User employee, @NotNull DepartmentEntity department) {
		// Falls back to the employee's main role.
		this(dateFrom, dateTo, employee, employee.getMainRole(), department);
	}

    public EmployeeAttendanceEntry(@NotNull Date start, @NotNull Date end, User employee, @NotNull Role role,
                                   @NotNull DepartmentEntity department, Guid closeEventId) {
        // dateTo is deliberately null here. isClosed still returns true because both
        // personal-session ends are set. Unlike the setters, start and end are stored without
        // copying.
        this(start, null, employee, role, department);
        personalSessionStart = start;
        personalSessionEnd = end;
        this.closeEventId = closeEventId;
    }

	public EmployeeAttendanceEntry(EmployeeScheduleItem scheduleItem) {
		this(
				scheduleItem.getDateFrom(),
				scheduleItem.getDateTo(),
				scheduleItem.getEmployee(),
				scheduleItem.getRole(),
				scheduleItem.getDepartment()
		);
		// The schedule item also supplies the salary department and the attendance type, taken as
		// its schedule type's default.
		setSalaryDepartment(scheduleItem.getSalaryDepartment());
        this.attendanceType = scheduleItem.getScheduleType().getDefaultAttendanceType();
	}

    public int getItemsCount() {
        // Always zero for attendance entries.
        return 0;
    }

    @Override
    public void runWithRecomputeOverride(@NotNull Runnable modification) {
        // Order matters: the payroll effect of the current state is undone for the terminal's
        // operation date. Then the change runs inside updating()/update(), and only afterwards is
        // the entry reprocessed with its new values.
        PayrollCalculation payrollCalculationService = RestoServiceLocator.get(PayrollCalculation.class);

        payrollCalculationService.undoProcessAttendanceEntry(this, TerminalSessionImpl.getOpDate(), true);

        updating();

        modification.run();

        update();

        payrollCalculationService.processNewAttendanceEntry(this);
    }

    // Only the dates change here; confirmedManually and autoClosed are left untouched.
    public void confirm(@NotNull Date start, @NotNull Date end){
        setDates(start, end);
    }

    public boolean isConfirmed() {
        // isClosed already holds whenever dateTo is set, so this amounts to dateTo != null. An
        // entry with both personal-session ends set but dateTo null counts as closed but not
        // confirmed.
        return isClosed() && getDateTo() != null;
    }

    public long getSessionLengthMillis() {
        // dateTo must be set. For example, 09:00 to 17:30 gives 30,600,000 ms.
        return getDateTo().getTime() - getDateFrom().getTime();
    }

	public Guid getCloseEventId() {
		return closeEventId;
	}

	public void setCloseEventId(Guid closeEventId) {
        // Every setter follows the same updating(), assign, update() sequence.
        updating();
        this.closeEventId = closeEventId;
        update();
	}

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        // The comment is passed through trimComment before storage, matching the 2000-character
        // column.
        this.comment = HibernateUtil.trimComment(comment);
        update();
    }

    public boolean isClosed(){
        // Closed if both personal-session ends are set, or if dateTo is set.
        return (getPersonalSessionStart() != null && getPersonalSessionEnd() != null) || getDateTo() != null;
    }

    public Date getPersonalSessionStart() {
        return personalSessionStart;
    }

    public Date getPersonalSessionEnd() {
        return personalSessionEnd;
    }

    public boolean isByPersonalSession(){
        // An entry counts as personal-session based whenever a personal start exists, even after
        // it is closed.
        return getPersonalSessionStart() != null;
    }

    public void setPersonalSessionStart(Date personalSessionStart) {
        updating();
        // A copy is stored, so the caller keeps ownership of the Date passed in.
        this.personalSessionStart = DateUtils.copyDate(personalSessionStart);
        update();
    }

    public void setPersonalSessionEnd(Date personalSessionEnd) {
        updating();
        this.personalSessionEnd = DateUtils.copyDate(personalSessionEnd);
        update();
    }

    public DateInterval getPersonalSessionDateInterval(){
        return new DateInterval(getPersonalSessionStart(), getPersonalSessionEnd());
    }

    /**
     * был ли открыт а не закрыт
     */
    public boolean isOpenedByPersonalSession(@NotNull Date personalSessionStartDate) {
        // The stored start is cut to the minute before comparison, so the argument should be
        // minute-precise too. A stored 10:15:42 matches 10:15:00, and only while the personal end
        // is still null.
        return DateUtils.areEqual(personalSessionStartDate, roundDate(getPersonalSessionStart())) && getPersonalSessionEnd() == null;
    }

    public boolean hasType(){
        return getAttendanceType() != null;
    }

    @Nullable
    public AttendanceType getAttendanceType() {
        return attendanceType;
    }

    public void setAttendanceType(@Nullable AttendanceType attendanceType) {
        updating();
        this.attendanceType = attendanceType;
        update();
    }

    public AttendanceStatus getStatus() {
        // A missing type counts as PRESENCE. Otherwise a type whose status is true gives PRESENCE
        // and false gives ABSENCE.
        return attendanceType == null || attendanceType.getStatus() ? AttendanceStatus.PRESENCE : AttendanceStatus.ABSENCE;
    }

    public boolean isConfirmedManually() {
        return confirmedManually;
    }

    public void setConfirmedManually(boolean confirmedManually) {
        updating();
        this.confirmedManually = confirmedManually;
        // Manual confirmation clears autoClosed. Setting it to false leaves autoClosed as it was.
        if (confirmedManually) {
            this.autoClosed = false;
        }
        update();
    }

    public boolean isAutoClosed() {
        return autoClosed;
    }

    public void setAutoClosed(boolean autoClosed) {
        updating();
        this.autoClosed = autoClosed;
        update();
    }

    public long getWorkedMinutesFor(EmployeeScheduleItem scheduleItem){
        DateInterval intersection = getWorkedIntervalFor(scheduleItem);

        // When the entry and schedule item do not overlap, the intersection is null and zero
        // minutes are reported. For example, entry 09:00–18:00 and item 10:00–14:00 measure the
        // 10:00–14:00 overlap.
        long minutesWorked = intersection != null ? intersection.getLengthMinutesForLocalTimes() : 0;

        // The check keeps the format call from running when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("calculated worked %s minutes for attendance (interval=%s) and scheduleItem (interval=%s)",
                    minutesWorked, getDateInterval(), scheduleItem.getDateInterval()));
        }

        return minutesWorked;
    }

    @Nullable
    public DateInterval getWorkedIntervalFor(EmployeeScheduleItem scheduleItem) {
        // Null when the two intervals share no time.
        return getDateInterval().intersect(scheduleItem.getDateInterval());
    }

    /**
     * Возвращает коэффициент для расчета оплаты по {@link PayrollCalculation}
     * Учитывает случай отсутствия типа {@link AttendanceType}
     */
    @NotNull
    public BigDecimal getPayRate() {
        // Without a type the factor is 1, so pay is left unscaled.
        BigDecimal payRate = attendanceType == null ? BigDecimal.ONE : attendanceType.getPayKoeff();

        return payRate;
    }

    @Nullable
    @Contract("null -> null; !null -> !null")
    public static Date roundDate(@Nullable Date date) {
        // Null passes through as null. Otherwise the date goes through LocalDateTime so that
        // seconds and nanoseconds can be dropped.
        return date == null ? null
                : DateUtils.toDate(roundDate(DateUtils.toLocalDateTime(date)));
    }

    public static LocalDateTime roundDate(@NotNull LocalDateTime dateTime) {
        // Truncates rather than rounds: 12:34:59.9 becomes 12:34:00.
        return dateTime.withSecond(0).withNano(0);
    }

    @NotNull
    public static DateInterval round(@NotNull DateInterval interval) {
        // Both ends are cut through the nullable Date overload, so an open end stays null.
        return new DateInterval(roundDate(interval.getDateFrom()), roundDate(interval.getDateTo()));
    }


    @Override
    protected String toStringOverride() {
        // Prints the personal-session fields directly and the type's name, or null when no type is
        // set.
        return String.format("%s {employee=%s, role=%s, department=%s, interval=%s, personalSessionInterval=%s, type=%s}",
                super.toStringOverride(), getEmployee(), getRole(), getDepartment(), getDateInterval(), new DateInterval(personalSessionStart, personalSessionEnd), attendanceType == null ? null : attendanceType.getName());
    }
}
