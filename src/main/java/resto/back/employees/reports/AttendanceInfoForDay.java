/*
 * Collects, for one day, the minutes an employee worked and the set of attendance types seen that
 * day. An instance starts from a day, from a day plus attendance entries whose full lengths are
 * summed, or from a day plus a ready minute count where the entries supply only types. Later calls
 * add to the same totalMinutes and attendanceTypes: addAttendanceIntersectionWith clips one entry
 * to a base interval, and addAttendancesIntersectionWith counts time against a schedule item.
 * Equality looks at the day, the minutes and the types, while hashing looks only at the day.
 */
package resto.back.employees.reports;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateInfo;
import resto.utils.DateInterval;

/**
 * Информация о трудоустройстве на некоторый день трудоустройства
 * {@link EmployeeAttendanceEntry} трудоустройств.
 */
@DataClass
public class AttendanceInfoForDay {
    @NotNull
    private DateInfo day;

    /** Отработанное за день время (в минутах) */
    private long totalMinutes;

    /**
     * Типы трудодней, на которые сотрудник выходил в данный день
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final Set<AttendanceType> attendanceTypes;

    /**
     * Leaves day null; every public constructor sets it.
     */
    @ConstructorWithoutArgs
    protected AttendanceInfoForDay() {
        totalMinutes = 0;
        attendanceTypes = Sets.newHashSet();
        day = null;
    }

    /**
     * @param day указывает день, за который собирается считать время работы и
     * типы трудоустройств
     */
    public AttendanceInfoForDay(@NotNull DateInfo day) {
        totalMinutes = 0;
        attendanceTypes = Sets.newHashSet();
        this.day = day;
    }

    public AttendanceInfoForDay(@NotNull DateInfo day, Iterable<EmployeeAttendanceEntry> attendances) {
        // Chains to this(day) so the counter and the set exist before any entries are added.
        this(day);
        addWorkedMinutesBy(attendances);
    }

    /**
     * The minute count is taken as given; the entries' intervals are not measured here, only their
     * non-null types are recorded.
     */
    public AttendanceInfoForDay(@NotNull DateInfo day, long workedMinutes, Iterable<EmployeeAttendanceEntry> attendances) {
        this(day);
        addWorkedMinutesBy(workedMinutes, attendances);
    }

    @NotNull
    public DateInfo getDay() {
        return day;
    }

    public long getTotalMinutes() {
        return totalMinutes;
    }

    public Duration getTotalTime() {
        return Duration.ofMinutes(totalMinutes);
    }

    /**
     * Depends only on minutes: an instance with recorded types but zero minutes, for example after
     * setAttendanceTypes alone, still counts as empty.
     */
    public boolean isEmpty() {
        return totalMinutes == 0;
    }

    @NotNull
    public Set<AttendanceType> getAttendanceTypes() {
        // Read-only view of the live set, so later additions show through it; changes go through
        // the add methods or setAttendanceTypes.
        return Collections.unmodifiableSet(attendanceTypes);
    }

    /**
     * Добавить времени и тип работы из таймингов, который мы получаем после пересечения базового интервала
     * с длительностью трудоустройства. При анализе результата пересечения используем дефолтный тип трудоустройства,
     * если он не указан у самого трудоустройства.
     *
     * @param baseInterval базовый интервал (чаще указывает день)
     * @param attendance   трудоустройство, пересечение которого с базовым интервалом используем для подсчета
     *                     отработанного времени и добавления типов трудоустройства
     * @param defaultAttendanceType дефолтный тип работы, который используем для добавления, если сам
     *                              {@param attendance} не содержит типа работы.
     */
    public void addAttendanceIntersectionWith(DateInterval baseInterval,
                                              EmployeeAttendanceEntry attendance,
                                              @Nullable AttendanceType defaultAttendanceType) {
        DateInterval intersection = baseInterval.intersect(attendance.getDateInterval());
        // With no overlap nothing is added, neither minutes nor a type.
        if (intersection != null) {
            AttendanceType attendanceType = attendance.getAttendanceType();
            // The entry's own type takes priority and the default only fills a gap; if both are
            // null, the minutes are still added with no type.
            if (attendanceType == null) {
                attendanceType = defaultAttendanceType;
            }
            addAttendance(intersection.getLengthMinutesForLocalTimes(), attendanceType);
        }
    }

    /**
     * Добавить типы трудоустройства и время, отработанное в рамках расписания, к {@link AttendanceInfoForDay}
     *
     * @param scheduleItem         элемент расписания, время работы по которому мы хотим добавить в ддату работы
     * @param allAttendances       трудоустройства сотрудника
     * @param defaultAttendanceType тип работы по умолчанию, который применяем,
     *                             если у трудоустройства он не указан
     */
    public void addAttendancesIntersectionWith(EmployeeScheduleItem scheduleItem,
                                               Iterable<EmployeeAttendanceEntry> allAttendances,
                                               @Nullable AttendanceType defaultAttendanceType) {
        DateInterval scheduleItemInterval = new DateInterval(scheduleItem.getDateFrom(), scheduleItem.getDateTo());

        Collection<EmployeeAttendanceEntry> itemAttendances = Lists.newArrayList();
        // ищем все трудоустройства того же подразделения, которые пересекаются с данным элементом расписания,
        // пропуская трудоустройства с выключенным типом работы
        for (EmployeeAttendanceEntry attendance : allAttendances) {
            // An entry must both overlap the schedule item and share its department; Objects.equal
            // counts two null departments as a match.
            if (scheduleItemInterval.isIntersects(attendance.getDateInterval())
                    && Objects.equal(scheduleItem.getDepartment(), attendance.getDepartment())) {
                AttendanceType type =attendance.getAttendanceType();
                // An entry whose type is present but has a false status is dropped completely, so
                // it adds neither a type nor minutes; entries with a null type are kept.
                if (type != null && !type.getStatus()) {
                    continue;
                }
                itemAttendances.add(attendance);
            }
        }

        // Если среди найденных есть тип трудоустройства, то записываем найденные типы
        for (EmployeeAttendanceEntry attendance : itemAttendances) {
            AttendanceType type = attendance.getAttendanceType();
            if (type == null) {
                type = defaultAttendanceType;
            }
            // Entries that have no type, when no default is given either, still count toward
            // minutes below.
            if (type != null) {
                attendanceTypes.add(type);
            }
        }

        // Добавляем отработанное по расписанию время для найденных трудоустройств
        totalMinutes += scheduleItem.getWorkedMinutesFor(itemAttendances);
    }

    /**
     * @param attendances объядиняет все трудоустройства за день с высчитываем 
     * отработанного времени и их типа работы
     */
    private void addWorkedMinutesBy(Iterable<EmployeeAttendanceEntry> attendances) {
        for (EmployeeAttendanceEntry attendance : attendances) {
            // Adds each entry's whole interval without clipping it to the day; an entry with a
            // null type adds only minutes.
            addAttendance(attendance.getDateInterval().getLengthMinutesForLocalTimes(), attendance.getAttendanceType());
        }
    }

    /**
     * Shared step for the per-entry paths: it records a non-null type and always adds the minutes.
     */
    private void addAttendance(long workedMinutes, @Nullable AttendanceType type) {
        if (type != null) {
            this.attendanceTypes.add(type);
        }
        totalMinutes += workedMinutes;
    }

    private void addWorkedMinutesBy(long workedMinutes, Iterable<EmployeeAttendanceEntry> attendances) {
        // Maps each entry to its type, drops nulls, and adds the rest to the set; duplicates
        // collapse because it is a set.
        Iterables.addAll(attendanceTypes, Iterables.filter(
            Iterables.transform(attendances, EmployeeAttendanceEntry.FUNCTION_ATTENDANCE_TYPE), Predicates.notNull()));

        totalMinutes += workedMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttendanceInfoForDay)) {
            return false;
        }
        AttendanceInfoForDay that = (AttendanceInfoForDay) o;
        return totalMinutes == that.totalMinutes &&
            Objects.equal(day, that.day) && Objects.equal(attendanceTypes, that.attendanceTypes);
    }

    @Override
    public int hashCode() {
        // Hashes the day alone, which stays consistent with equals because equal objects share a
        // day; instances for the same day with different totals share a hash.
        return Objects.hashCode(day);
    }

    @Override
    public String toString() {
        return String.format(
            "AttendanceInfoForDay{day=%s, totalMinutes=%s, attendanceTypes=%s}",
            day, totalMinutes, attendanceTypes);
    }

    public boolean hasAttendanceTypes() {
        return !attendanceTypes.isEmpty();
    }

    public void setAttendanceTypes(@NotNull Collection<AttendanceType> attendanceTypes) {
        // Refills the existing final set in place, so views returned earlier by getAttendanceTypes
        // show the new contents.
        this.attendanceTypes.clear();
        this.attendanceTypes.addAll(attendanceTypes);
    }
}
