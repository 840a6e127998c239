/*
 * Models one scheduled work shift of an employee as a cached persistent entity, and computes how
 * many paid minutes that shift is worth. Its interval is either given or derived from a schedule
 * type's start time and length. Worked minutes come from the interval itself or from the
 * attendance entries covering the shift. Either way, the shift's non-paid minutes are subtracted
 * and the result is clamped at zero. Every mutator brackets its assignment between updating() and
 * update(). runWithRecomputeOverride applies that same bracket and then asks the payroll
 * calculation service to reprocess the item.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.dao.LoadedEmployeeData;
import resto.back.employees.payroll.PayrollCalculation;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.CalcStrategy;

/**
 * Запись расписания сотрудника
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = LoadedEmployeeData.EntryLoader.class)
@Inheritance
public class EmployeeScheduleItem extends EmployeeIntervalEntry {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Guava function that extracts the schedule type, for use with Guava collection helpers such
     * as transforms or indexes.
     */
    public static final Function<EmployeeScheduleItem, ScheduleType> FUNCTION_SCHEDULE_TYPE =
            from -> from.getScheduleType();

    /**
     * Starts as ScheduleItemState.UNKNOWN in every public constructor and changes only through
     * setState.
     */
    private ScheduleItemState state;

    /**
     * A penalty cancel counts as canceled exactly when this field is non-null; setting it back to
     * null makes the penalty apply again.
     */
    @Embedded
    private OperationInfoCommented missPenaltyCancel;

    @Embedded
    private OperationInfoCommented latePenaltyCancel;

    @Embedded
    @Nullable
    private OperationInfoCommented earlyPenaltyCancel;

    /**
     * Only the id is stored; getPenaltyOverride resolves the entity on each call.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid penaltyOverrideId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private ScheduleType scheduleType;

    /**
     * Subtracted from worked minutes in every paid-minute calculation, and is never allowed to
     * push the result below zero.
     */
    @Updatable
    @DefaultNumber(0)
    private int nonPaidMinutes = 0;

    /**
     * Конструктор для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeScheduleItem() {
        // NOP
    }

    /**
     * Role is taken from the employee's main role. The interval and the non-paid minutes both come
     * from the schedule type, so employee and scheduleType must be non-null.
     */
    public EmployeeScheduleItem(final Guid id, final User employee,
                                @org.jetbrains.annotations.NotNull final ScheduleType scheduleType,
                                final LocalDate scheduleDate,
                                @org.jetbrains.annotations.NotNull final DepartmentEntity department) {
        this(
                id, employee, employee.getMainRole(), scheduleType,
                buildEffectiveIntervalFrom(scheduleType, scheduleDate),
                scheduleType.getNonPaidMinutes(), department
        );
    }

    public EmployeeScheduleItem(final Guid id, final User employee, final Role role,
                                @org.jetbrains.annotations.NotNull final ScheduleType scheduleType,
                                final DateInterval interval, final int nonPaidMinutes,
                                @org.jetbrains.annotations.NotNull final DepartmentEntity department) {
        super(id, interval.getDateFrom(), interval.getDateTo(), employee, role, department);
        this.scheduleType = scheduleType;
        this.nonPaidMinutes = nonPaidMinutes;
        // Every item starts as UNKNOWN, whatever constructor is used.
        this.state = ScheduleItemState.UNKNOWN;
    }

    public EmployeeScheduleItem(final Guid id, final User employee,
                                @org.jetbrains.annotations.NotNull final ScheduleType scheduleType,
                                final Date dateFrom, final Date dateTo, @Nullable final Role role,
            final int nonPaidMinutes, @org.jetbrains.annotations.NotNull final DepartmentEntity department
    ) {
        // Wraps the two dates in a DateInterval and delegates, so the given role may be null here,
        // unlike in the date-based constructor.
        this(id, employee, role, scheduleType, new DateInterval(dateFrom, dateTo), nonPaidMinutes, department);
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public void runWithRecomputeOverride(@org.jetbrains.annotations.NotNull Runnable modification) {
        this.updating();
        modification.run();
        update();
        final PayrollCalculation payrollCalculationService =
                RestoServiceLocator.get(PayrollCalculation.class);
        payrollCalculationService.processUpdatedScheduleItem(this, TerminalSessionImpl.getOpDate(), true);
    }

    /**
     * Builds the shift on scheduleDate at the type's start time of day and extends it by the
     * type's length. For example, start 09:00 and length 480 gives 09:00–17:00. Start 22:00 and
     * length 480 ends at 06:00 the next day, because plusMinutes rolls over the date.
     */
    private static DateInterval buildEffectiveIntervalFrom(
            @org.jetbrains.annotations.NotNull final ScheduleType scheduleType,
            @org.jetbrains.annotations.NotNull final LocalDate scheduleDate) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created effective interval for date %s and type %s", scheduleDate, scheduleType));
        }
        final LocalDateTime from = LocalDateTime.of(scheduleDate, scheduleType.getStart().toLocalTime());
        final LocalDateTime to = from.plusMinutes(scheduleType.getLengthInMinutes());
        final DateInterval result = new DateInterval(DateUtils.toDate(from), DateUtils.toDate(to));
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created effective interval %s", result));
        }
        return result;
    }

    /**
     * Uses the item's own interval length rather than attendance data. For example, a 480-minute
     * interval with 60 non-paid minutes gives 420.
     */
    public BigDecimal getWorkedMinutes() {
        return calcTotalPaidMinutes(
                new BigDecimal(getDateInterval().getLengthMinutesForLocalTimes()),
                new BigDecimal(getNonPaidMinutes())
        );
    }

    /**
     * Falls back to 1 when the schedule type has no default attendance type, which leaves the
     * minutes unchanged.
     */
    public BigDecimal getPayKoeffFromDefaultAttendanceType() {
        final AttendanceType defAttendanceType = scheduleType.getDefaultAttendanceType();
        if (defAttendanceType != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("will use %s pay koeff from %s", defAttendanceType.getPayKoeff(),
                        defAttendanceType));
            }
            return defAttendanceType.getPayKoeff();
        } else {
            return BigDecimal.ONE;
        }
    }

    /**
     * Planned paid minutes scaled by the default pay coefficient, for example 420 × 1.5 = 630,
     * multiplied with the default decimal strategy.
     */
    public BigDecimal getWorkedMinutesWithKoeffFromDefaultAttendanceType() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getWorkedMinutesWithKoeffFromDefaultAttendanceType() on %s", this));
        }
        final BigDecimal payKoeff = getPayKoeffFromDefaultAttendanceType();
        final BigDecimal minutesWorked =
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(getWorkedMinutes(), payKoeff);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("will use %s minutes worked", minutesWorked));
        }
        return minutesWorked;
    }

    public BigDecimal getWorkedMinutesWithKoeff(final List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        return calcWorkedMinutesFor(attendanceEntriesPayFor, CalcStrategy.RATE);
    }

    /**
     * Всегда возвращает целое число
     */
    public long getWorkedMinutesFor(@Nullable final Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        return calcWorkedMinutesFor(attendanceEntriesPayFor, CalcStrategy.BASE).longValue();
    }

    /**
     * A null or empty collection yields zero. The iterable is walked three times (isEmpty, the
     * loop, and iterator().next()), so it must support repeated iteration. Each attendance
     * contributes its minutes inside this item, combined with its own pay rate by the strategy.
     * The non-paid minutes are scaled by the first attendance's rate only.
     */
    private BigDecimal calcWorkedMinutesFor(@Nullable final Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor,
                                           final CalcStrategy calcStrategy) {
        if (attendanceEntriesPayFor == null || Iterables.isEmpty(attendanceEntriesPayFor)) {
            return BigDecimal.ZERO;
        } else {
            BigDecimal workedMinutes = BigDecimal.ZERO;
            // calc worked minutes
            for (final EmployeeAttendanceEntry attendance : attendanceEntriesPayFor) {
                // calc worked minutes for attendances
                final BigDecimal rate = attendance.getPayRate();
                final BigDecimal attendanceWorkedMinutes = new BigDecimal(attendance.getWorkedMinutesFor(this));
                final BigDecimal minutes = calcStrategy.calc(attendanceWorkedMinutes, rate);
                workedMinutes = workedMinutes.add(minutes);
            }
            // calc non paid minutes for schedule
            final EmployeeAttendanceEntry firstAttendance = attendanceEntriesPayFor.iterator().next();
            final BigDecimal firstAttendanceRate = firstAttendance.getPayRate();
            final BigDecimal nonPaidMinutesWithKoef = calcStrategy.calc(
                    new BigDecimal(getNonPaidMinutes()), firstAttendanceRate
            );

            // Final subtraction and zero clamp, shared with getWorkedMinutes.
            return calcTotalPaidMinutes(workedMinutes, nonPaidMinutesWithKoef);
        }
    }

    /**
     * Attendances that return no worked interval for this item are skipped, so the result can be
     * shorter than the input or empty.
     */
    public Collection<DateInterval> calcWorkedIntervalsFor(final Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        final List<DateInterval> result = new ArrayList<>();
        for (final EmployeeAttendanceEntry attendance : attendanceEntriesPayFor) {
            final DateInterval workedInterval = attendance.getWorkedIntervalFor(this);
            if (workedInterval != null) {
                result.add(workedInterval);
            }
        }
        return result;
    }

    /**
     * Clamps at zero: 20 worked minutes with 30 non-paid gives 0, not −10.
     */
    private static BigDecimal calcTotalPaidMinutes(final BigDecimal workedMinutes,
                                                   final BigDecimal nonPaidMins) {
        BigDecimal paidMinutes = workedMinutes.subtract(nonPaidMins);
        if (paidMinutes.signum() < 0) {
            paidMinutes = BigDecimal.ZERO;
        }
        return paidMinutes;
    }

    public ScheduleItemState getState() {
        return state;
    }

    public void setState(final ScheduleItemState state) {
        updating();
        this.state = state;
        update();
    }

    public boolean isMissPenaltyCanceled() {
        return missPenaltyCancel != null;
    }

    public boolean isLatePenaltyCanceled() {
        return latePenaltyCancel != null;
    }

    public boolean isEarlyPenaltyCanceled() {
        return earlyPenaltyCancel != null;
    }

    public void setMissPenaltyCancel(@Nullable final OperationInfoCommented missPenaltyCancel) {
        updating();
        this.missPenaltyCancel = missPenaltyCancel;
        update();
    }

    public void setLatePenaltyCancel(@Nullable final OperationInfoCommented latePenaltyCancel) {
        updating();
        this.latePenaltyCancel = latePenaltyCancel;
        update();
    }

    public void setEarlyPenaltyCancel(@Nullable OperationInfoCommented earlyPenaltyCancel) {
        updating();
        this.earlyPenaltyCancel = earlyPenaltyCancel;
        update();
    }

    /**
     * Returns null without touching the entity manager when no override id is set.
     */
    @Nullable
    public PenaltyOverride getPenaltyOverride() {
        if (penaltyOverrideId == null) {
            return null;
        }
        return RestoServiceLocator.get(EntityManager.class).get(PenaltyOverride.class, penaltyOverrideId);
    }

    @Nullable
    public Guid getPenaltyOverrideId() {
        return penaltyOverrideId;
    }

    public void setPenaltyOverrideId(@Nullable final Guid penaltyOverrideId) {
        updating();
        this.penaltyOverrideId = penaltyOverrideId;
        update();
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(@org.jetbrains.annotations.NotNull final ScheduleType scheduleType) {
        updating();
        this.scheduleType = scheduleType;
        update();
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    @Override
    protected String toStringOverride() {
        // Null guards on scheduleType and role let this run on partly loaded instances, such as
        // one built by the no-arg constructor.
        return String.format("%s {employee=%s, department=%s, interval=%s, scheduleType=%s, role=%s}",
                super.toStringOverride(),
                getEmployee().getName(),
                getDepartment().getName(),
                getDateInterval(),
                scheduleType == null ? null : scheduleType.getName(),
                getRole() == null ? null : getRole().getName());
    }

}
