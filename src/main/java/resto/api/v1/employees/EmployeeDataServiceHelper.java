/*
 * Builds lists of employee schedule and attendance DTOs for a date range, optionally with payment
 * details taken from accounting transactions. Both public queries parse the range, fetch
 * intersecting entries through getDataInPeriod (narrowed by employee, department and revision),
 * and then either just map them or call preparePaymentData. preparePaymentData groups transactions
 * by owning entry and matches attendances to schedules. summarizeTransactions then totals each
 * entry's transactions, and worked minutes are added only when money was paid. All data access
 * runs inside the lambda given to HibernateSession.exec, and the collaborators are injected once
 * through the constructor.
 */
package resto.api.v1.employees;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.ObjectsMapper;
import resto.api.util.TypeConversions;
import resto.api.util.media.DateProvider;
import resto.api.v1.employees.dto.Attendance;
import resto.api.v1.employees.dto.PaymentDetailsDto;
import resto.api.v1.employees.dto.Schedule;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AttendanceStatus;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeDataDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EmployeeDataServiceHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final EntityManager em;
    @NotNull
    private final EmployeeScheduleItemDao employeeScheduleItemDao;
    @NotNull
    private final EmployeeAttendanceEntriesDao employeeAttendanceEntriesDao;
    @NotNull
    private final TransactionsDao transactionsDao;
    @NotNull
    private final ObjectsMapper<EmployeeScheduleItem, Schedule> scheduleMapper;
    @NotNull
    private final ObjectsMapper<EmployeeAttendanceEntry, Attendance> attendanceMapper;
    /**
     * Created per helper instance and used by both queries to turn the incoming date strings into
     * Date values.
     */
    @NotNull private final DateProvider dateProvider = new DateProvider();

    public EmployeeDataServiceHelper(@NotNull EntityManager em, @NotNull EmployeeScheduleItemDao employeeScheduleItemDao,
                                     @NotNull EmployeeAttendanceEntriesDao employeeAttendanceEntriesDao, @NotNull TransactionsDao transactionsDao,
                                     @NotNull ObjectsMapper<EmployeeScheduleItem, Schedule> scheduleMapper,
                                     @NotNull ObjectsMapper<EmployeeAttendanceEntry, Attendance> attendanceMapper) {
        this.em = em;
        this.employeeScheduleItemDao = employeeScheduleItemDao;
        this.employeeAttendanceEntriesDao = employeeAttendanceEntriesDao;
        this.transactionsDao = transactionsDao;
        this.scheduleMapper = scheduleMapper;
        this.attendanceMapper = attendanceMapper;
    }

    public List<Schedule> getSchedulesInPeriod(boolean withPaymentDetails,
                                               @NotNull String dateFromStr,
                                               @NotNull String dateToStr,
                                               @Nullable User employee,
                                               @Nullable DepartmentEntity department,
                                               int revisionFrom) {
        // Параметры для фильтрации
        Date dateFrom = dateProvider.parse(dateFromStr);
        // The end date is inclusive for callers: it is moved to the start of the following day,
        // and the interval built in getDataInPeriod excludes its upper bound. An end of day D
        // therefore covers entries up to, but not including, midnight of D+1.
        Date dateTo = DateUtils.toStartOfTheNextDay(dateProvider.parse(dateToStr));

        // DAO reads, transaction grouping and DTO mapping all happen inside this lambda, and its
        // list is what the method returns.
        return HibernateSession.exec(() -> {
            // Все подходящие данные за период
            Collection<EmployeeScheduleItem> scheduleItems =
                getDataInPeriod(employeeScheduleItemDao, dateFrom, dateTo, employee, department, revisionFrom);
            // Получаем данные по зарплате, только если они запрошены
            if (withPaymentDetails) {
                // Attendances for the same range and filters are loaded so that preparePaymentData
                // can work out which attendances count toward each schedule item.
                Collection<EmployeeAttendanceEntry> attendanceEntries =
                    getDataInPeriod(employeeAttendanceEntriesDao, dateFrom, dateTo, employee, department, revisionFrom);
                EmployeePaymentRawData paymentRawData = preparePaymentData(scheduleItems, attendanceEntries);

                List<Schedule> result = new ArrayList<>(attendanceEntries.size());
                for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                    Schedule schedule = convert(scheduleItem);
                    boolean overtime = scheduleItem.getScheduleType().isOvertime();
                    // Guava's Multimap.get returns an empty collection for an id with no
                    // transactions, so summarizeTransactions then yields all-zero sums.
                    Collection<CounteragentTransaction> transactions = paymentRawData.transactionsByScheduleId.get(scheduleItem.getId());

                    // For an overtime schedule the payments land in the overtime slot; otherwise
                    // they land in the regular slot.
                    PaymentDetailsDto paymentDetails = summarizeTransactions(scheduleItem, overtime, transactions);
                    // Если по графику были транзакции, то посчитаем отработанное время
                    if (paymentDetails.getRegularPaymentSum().signum() != 0 || paymentDetails.getOvertimePayedSum().signum() != 0) {
                        // Minutes come from the attendances matched to this schedule in
                        // preparePaymentData. Math.toIntExact throws ArithmeticException if the
                        // total does not fit in an int.
                        int workedMinutes = Math.toIntExact(scheduleItem.getWorkedMinutesFor(
                            paymentRawData.attendancesBySchedule.get(scheduleItem)));
                        if (overtime) {
                            paymentDetails.setOvertimePayedMinutes(workedMinutes);
                        } else {
                            paymentDetails.setRegularPayedMinutes(workedMinutes);
                        }
                    }

                    schedule.setPaymentDetails(paymentDetails);
                    result.add(schedule);
                }
                return result;
            } else {
                return scheduleItems.stream()
                    .map(this::convert)
                    .collect(Collectors.toList());
            }
        });
    }

    public List<Attendance> getAttendancesInPeriod(boolean withPaymentDetails,
                                                   @NotNull String dateFromStr,
                                                   @NotNull String dateToStr,
                                                   @Nullable User employee,
                                                   @Nullable DepartmentEntity department,
                                                   int revisionFrom) {
        // Параметры для фильтрации
        Date dateFrom = dateProvider.parse(dateFromStr);
        Date dateTo = DateUtils.toStartOfTheNextDay(dateProvider.parse(dateToStr));

        return HibernateSession.exec(() -> {
            // Все подходящие данные за период
            Collection<EmployeeAttendanceEntry> attendanceEntries =
                getDataInPeriod(employeeAttendanceEntriesDao, dateFrom, dateTo, employee, department, revisionFrom);
            // Получаем данные по зарплате, только если они запрошены
            if (withPaymentDetails) {
                // No schedule items are passed here, so the schedule-keyed maps stay empty and no
                // attendance transaction is dropped as belonging to a schedule.
                EmployeePaymentRawData paymentRawData = preparePaymentData(Collections.emptyList(), attendanceEntries);

                List<Attendance> result = new ArrayList<>(attendanceEntries.size());
                for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
                    Attendance attendance = convert(attendanceEntry);
                    Collection<CounteragentTransaction> transactions = paymentRawData.transactionsByAttendanceId.get(attendanceEntry.getId());

                    PaymentDetailsDto paymentDetails = summarizeTransactions(attendanceEntry, false/*там не может быть overtime*/, transactions);
                    // Worked minutes are reported only for confirmed entries with PRESENCE status.
                    // Other statuses keep zero minutes even when they carry payments.
                    if (attendanceEntry.getStatus() == AttendanceStatus.PRESENCE && attendanceEntry.isConfirmed()) {
                        // Если по посещению были транзакции, то посчитаем отработанное время
                        if (paymentDetails.getRegularPaymentSum().signum() != 0 || paymentDetails.getOvertimePayedSum().signum() != 0) {
                            // Unlike schedules, an attendance's minutes are the full length of its
                            // own date interval, not an overlap with anything else.
                            int workedMinutes = Math.toIntExact(attendanceEntry.getDateInterval().toDuration().toMinutes());
                            paymentDetails.setRegularPayedMinutes(workedMinutes);
                        }
                    }

                    attendance.setPaymentDetails(paymentDetails);
                    result.add(attendance);
                }
                return result;
            } else {
                return attendanceEntries.stream()
                    .map(this::convert)
                    .collect(Collectors.toList());
            }
        });
    }

    private <E extends EmployeeIntervalEntry> Collection<E> getDataInPeriod(@NotNull EmployeeDataDao<E> dao,
                                                                            @NotNull Date dateFrom,
                                                                            @NotNull Date dateTo,
                                                                            @Nullable User employee,
                                                                            @Nullable DepartmentEntity department,
                                                                            int revisionFrom) {
        // The interval includes dateFrom and excludes dateTo, which the callers have already moved
        // to the start of the day after the requested end.
        IntervalCriteria<Date> entriesInterval = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        Collection<E> entries;

        // One of four DAO lookups is chosen by which filters are present. A null employee or
        // department means that dimension is not filtered.
        if (employee == null && department == null) {
            entries = dao.getAllThatIntersects(entriesInterval);
        } else if (department == null) {
            entries = dao.getAllThatIntersects(employee, entriesInterval);
        } else if (employee == null) {
            entries = dao.getAllThatIntersects(department, entriesInterval);
        } else {
            entries = dao.getAllThatIntersects(department, employee, entriesInterval);
        }

        // A negative revisionFrom disables the filter; otherwise only strictly newer entries
        // remain. For example, revisionFrom 5 keeps revisions 6 and up and drops revision 5.
        return revisionFrom < 0 ? entries :
               entries.stream().filter(entry -> entry.getRevision() > revisionFrom).collect(Collectors.toList());
    }

    /**
     * Produces three lookups: transactions by schedule id, transactions by attendance id, and each
     * schedule item's qualifying attendances. The callers read all three while building payment
     * details.
     */
    private EmployeePaymentRawData preparePaymentData(Collection<EmployeeScheduleItem> allScheduleItems,
                                                      Collection<EmployeeAttendanceEntry> allAttendanceEntries) {
        EmployeePaymentRawData result = new EmployeePaymentRawData();

        Collection<CounteragentTransaction> transactionsByScheduleIds = transactionsDao
            .getByScheduleItemIds(EntityUtil.getEntitiesIds(allScheduleItems));
        // Copied into an ArrayList so that removeIf can run on it below.
        Collection<CounteragentTransaction> transactionsByAttendanceIds = new ArrayList<>(transactionsDao
            .getByAttendanceEntryIds(EntityUtil.getEntitiesIds(allAttendanceEntries)));
        Set<Guid> transactionIds = new LinkedHashSet<>(EntityUtil.getEntitiesIds(transactionsByScheduleIds));
        // A transaction returned by both queries is counted only under its schedule item, so the
        // same money is never reported twice.
        transactionsByAttendanceIds.removeIf(t -> transactionIds.contains(t.getId())); // не берем тех, которые относятся к расписанию

        // LinkedHashMap-backed list multimaps keep keys in the order they were first seen and
        // allow repeated values per key.
        result.transactionsByScheduleId = Multimaps.newListMultimap(Maps.newLinkedHashMap(), Lists::newArrayList);
        result.transactionsByAttendanceId = Multimaps.newListMultimap(Maps.newLinkedHashMap(), Lists::newArrayList);

        result.transactionsByScheduleId.putAll(Multimaps
            .index(transactionsByScheduleIds, t -> Objects.requireNonNull(t.getScheduleItem(), () -> "scheduleItem is null: " + t).getId()));
        result.transactionsByAttendanceId.putAll(Multimaps
            .index(transactionsByAttendanceIds, t -> Objects.requireNonNull(t.getAttendanceEntry(), () -> "attendanceEntry is null: " + t).getId()));

        result.attendancesBySchedule = Multimaps.newListMultimap(Maps.newLinkedHashMap(), Lists::newArrayList);
        // Both collections are grouped by employee so that schedules are compared only with the
        // same employee's attendances.
        Multimap<User, EmployeeScheduleItem> scheduleItemByEmployee = Multimaps.index(allScheduleItems, EmployeeIntervalEntry.FUNCTION_EMPLOYEE);
        Multimap<User, EmployeeAttendanceEntry> attendanceEntryByEmployee = Multimaps.index(allAttendanceEntries, EmployeeIntervalEntry.FUNCTION_EMPLOYEE);

        // The union of employees from both sources, kept in first-seen order. Only those with
        // schedule items add anything to attendancesBySchedule.
        Set<User> employees = new LinkedHashSet<>();
        employees.addAll(scheduleItemByEmployee.keySet());
        employees.addAll(attendanceEntryByEmployee.keySet());

        for (User employee : employees) {
            Collection<EmployeeScheduleItem> scheduleItems = scheduleItemByEmployee.get(employee);
            if (scheduleItems == null) {
                continue;
            }
            for  (EmployeeScheduleItem schedule : scheduleItems) {
                Collection<EmployeeAttendanceEntry> attendanceEntries = attendanceEntryByEmployee.get(employee);
                if (attendanceEntries == null) {
                    continue;
                }
                // An attendance is a candidate only if it has a worked interval for this schedule.
                // One attendance can qualify for several schedule items.
                Collection<EmployeeAttendanceEntry> scheduleAttendances = attendanceEntries.stream()
                    .filter(a -> a.getWorkedIntervalFor(schedule) != null)
                    .collect(Collectors.toList());
                // PayrollCalculation.filterAttendances makes the final choice of which candidates
                // are attached to the schedule item.
                result.attendancesBySchedule.putAll(schedule, PayrollCalculation.filterAttendances(schedule, scheduleAttendances));
            }
        }

        return result;
    }

    /**
     * Totals an entry's transactions into a PaymentDetailsDto with zero minutes, which the callers
     * fill in afterward. A null or empty collection gives all-zero sums.
     */
    private static <TEntry extends EmployeeIntervalEntry> PaymentDetailsDto summarizeTransactions(@NotNull TEntry entity,
                                                                                                  boolean isOvertime,
                                                                                                  @Nullable Collection<CounteragentTransaction> transactions) {
        BigDecimal paymentsSum = BigDecimal.ZERO;
        BigDecimal penaltiesSum = BigDecimal.ZERO;

        if (transactions != null) {
            for (CounteragentTransaction transaction : transactions) {
                // TARIFF_HOUR and EMPLOYEE_PAYMENT both add to payments and PENALTY adds to
                // penalties. Any other type is logged and ignored, so it never affects the totals.
                switch (transaction.getType()) {
                    case TARIFF_HOUR:  // по почасовой ставке
                    case EMPLOYEE_PAYMENT: // выплата сотруднику
                        paymentsSum = paymentsSum.add(transaction.getSum());
                        break;
                    case PENALTY: // штраф
                        penaltiesSum = penaltiesSum.add(transaction.getSum());
                        break;
                    default:
                        LOG.warn.format("Skipping transaction of type '%s' when computing payments for %s: %s",
                            transaction.getType(), entity, transaction);
                        break;
                }
            }
        }

        // For example, TARIFF_HOUR 100, EMPLOYEE_PAYMENT 50 and PENALTY 20 give payments 150 and
        // penalties 20. A regular entry gets 150 as the second argument and zero as the fourth; an
        // overtime entry gets them swapped. Penalties always go last.
        return isOvertime ?
            new PaymentDetailsDto(0, BigDecimal.ZERO, 0, paymentsSum, penaltiesSum) :// отдельно только для расписания
            new PaymentDetailsDto(0, paymentsSum, 0, BigDecimal.ZERO, penaltiesSum);
                                                    //^^^ обычное расписание/посещение
    }

    @NotNull
    private Attendance convert(EmployeeAttendanceEntry entry) {
        // The mapper is wrapped by TypeConversions for each call. A null mapping result throws a
        // NullPointerException that names the entry instead of putting a null in the result list.
        return Objects.requireNonNull(TypeConversions.objectMappingDirectFunction(attendanceMapper).apply(entry),
            () -> String.format("Cannot convert %s: null", entry));
    }

    @NotNull
    private Schedule convert(EmployeeScheduleItem entry) {
        // Same null rule as the attendance conversion, using the schedule mapper.
        return Objects.requireNonNull(TypeConversions.objectMappingDirectFunction(scheduleMapper).apply(entry),
            () -> String.format("Cannot convert %s: null", entry));
    }

    @NotNull
    public EntityManager getEm() {
        return em;
    }

    @NotNull
    public EmployeeScheduleItemDao getEmployeeScheduleItemDao() {
        return employeeScheduleItemDao;
    }

    @NotNull
    public EmployeeAttendanceEntriesDao getEmployeeAttendanceEntriesDao() {
        return employeeAttendanceEntriesDao;
    }

    @NotNull
    public TransactionsDao getTransactionsDao() {
        return transactionsDao;
    }

    @NotNull
    public ObjectsMapper<EmployeeScheduleItem, Schedule> getScheduleMapper() {
        return scheduleMapper;
    }

    @NotNull
    public ObjectsMapper<EmployeeAttendanceEntry, Attendance> getAttendanceMapper() {
        return attendanceMapper;
    }

    @NotNull
    public DateProvider getDateProvider() {
        return dateProvider;
    }

    /**
     * Holds the lookups built once by preparePaymentData and then read for each entry by the
     * public queries.
     */
    private static class EmployeePaymentRawData {
        /**
         * Keyed by schedule item id. It holds only transactions returned for the loaded schedule
         * items.
         */
        private Multimap<Guid, CounteragentTransaction> transactionsByScheduleId;
        /**
         * Keyed by attendance entry id. Transactions already present under a schedule item are
         * left out.
         */
        private Multimap<Guid, CounteragentTransaction> transactionsByAttendanceId;
        /**
         * The attendances used to compute a schedule item's worked minutes. It is empty when no
         * schedule items were loaded.
         */
        private Multimap<EmployeeScheduleItem, EmployeeAttendanceEntry> attendancesBySchedule;
    }
}
