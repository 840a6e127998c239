/*
 * Pays employees by time worked: each confirmed attendance becomes one personal payment, priced by
 * the payment table for the minutes worked and scaled by the attendance type's coefficient.
 * recalculate reloads the schedule items and attendances of a closed period, and process handles a
 * single schedule item; both reassign the salary department first and skip payment when
 * canProcessSalary refuses. Each payment step deletes the entry's old transactions before it
 * creates a new one, so running it twice for the same entry replaces the payment instead of adding
 * one. In this strategy, penalty data on schedule items is only cleared, never created.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentTable;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Strategy whose pay depends only on how long confirmed attendances lasted; the schedule items it
 * touches are reset to the UNKNOWN state.
 */
public class TimeStrategy extends PayrollStrategy {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public TimeStrategy(PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
                        EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao,
                        EntityManager entityManager) {
        super(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
    }

    @Override
    public void recalculate(@NotNull PayrollStrategyRecomputationContext context, User employee, Date dateFrom, Date dateTo,
                            PayrollCalculationInfo paymentSettings) {
        // An open period is refused before anything is loaded. Schedule items are fetched with
        // both bounds inclusive, so items touching either edge are included. Attendances are taken
        // by their start, including dateFrom and excluding dateTo.
        PayrollCalculation.assertIntervalIsClosed(new DateInterval(dateFrom, dateTo));

        // Загружаем список всех scheduleItem, затрагиваемых интервалом
        IntervalCriteria<Date> dateCriterionScheduleItems = IntervalCriteria.betweenInclusive(dateFrom, dateTo);
        IntervalCriteria<Date> dateCriterionAttendances = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

        // Both results are copied into mutable lists so that an entry can be removed below.
        Collection<EmployeeScheduleItem> scheduleItems = Lists.newArrayList(scheduleItemDao.getAllThatIntersects(employee, dateCriterionScheduleItems));
        Collection<EmployeeAttendanceEntry> attendances = Lists.newArrayList(attendanceEntriesDao.getAllByDateFrom(employee, dateCriterionAttendances));

        // The attendance being unprocessed is dropped so it gets no new payment during this pass;
        // a null context excludes nothing.
        if (context != null) {
            attendances.remove(context.getAttendanceBeingUnprocessed());
        }

        updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentSettings);
        updateAttendanceSalaryDepartmentByStrategy(attendances, paymentSettings);
        // Only entries that pass the department-and-confirmed predicate reach
        // filterIntervalEntries. This matters because updatePaymentsForFreeSchedule throws on an
        // unconfirmed entry.
        Collection<EmployeeAttendanceEntry> attendanceEntries = PayrollCalculation.filterIntervalEntries(
                paymentSettings,
                Lists.newArrayList(Iterables.filter(attendances,
                        PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(null))));

        if (canProcessSalary(paymentSettings)) {
            for (EmployeeAttendanceEntry entry : attendanceEntries) {
                updatePaymentsForFreeSchedule(entry, paymentSettings);
            }
        }
    }

    @Override
    public Collection<DateInterval> calculateWorkedIntervalsForNow(User employee, DepartmentEntity department, Date dateFrom, Date dateTo, @NotNull Date currTime) {
        Collection<EmployeeAttendanceEntry> attendanceEntries;
        // Keeps attendances starting inside [dateFrom, dateTo) whose department equals the given
        // one.
        attendanceEntries = Collections2.filter(
                attendanceEntriesDao.getAllByDateFrom(employee, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)),
                Predicates.compose(Predicates.equalTo(department), EmployeeAttendanceEntry.FUNCTION_DEPARTMENT));
        Collection<DateInterval> result = new ArrayList<>();
        for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
            DateInterval interval;
            // Confirmed entries contribute their confirmed interval and others their personal
            // interval.
            if (attendanceEntry.isConfirmed()) {
                interval = EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry);
            } else {
                interval = EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);
            }
            // An interval with no end runs until currTime; for example, an attendance opened at
            // 10:00 and still open at 13:30 yields 10:00–13:30.
            if (interval.getDateTo() == null) {
                interval.setTo(currTime);
            }
            result.add(interval);
        }
        return result;
    }

    @Override
    public void undoProcess(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo paymentSettings,
                            @NotNull Date now, boolean clearPenaltyOverrides) {
        // Undoing needs nothing specific to this strategy, so it goes straight to the shared
        // attendance undo routine.
        undoProcessAttendanceEntry(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
    }

    @NotNull
    @Override
    public Collection<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem, Collection<EmployeeAttendanceEntry> allAttendances,
                                                       Collection<EmployeeAttendanceEntry> filteredAttendances, @NotNull PayrollCalculationInfo paymentStrategy, Date now,
                                                       boolean clearPenaltyOverrides) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processScheduleItem(%s, %s)", scheduleItem, now));
        }
        // The item's penalty overrides and miss penalties are cleared before payments are
        // recomputed.
        cleanPenaltyOverrides(scheduleItem);
        deleteMissPenaltiesOf(scheduleItem);
        updateAttendanceSalaryDepartmentByStrategy(Collections.singleton(scheduleItem), paymentStrategy);
        // The department is updated for all attendances, but payments are made only for
        // filteredAttendances, which the caller supplies already filtered.
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);
        if (canProcessSalary(paymentStrategy)) {
            for (EmployeeAttendanceEntry entry : filteredAttendances) {
                updatePaymentsForFreeSchedule(entry, paymentStrategy);
            }
        }
        // The state is forced to UNKNOWN and saved only when it differs, so items already in that
        // state cause no write.
        if (scheduleItem.getState() != ScheduleItemState.UNKNOWN) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("change %s state: %s -> %s)", scheduleItem, scheduleItem.getState(), ScheduleItemState.UNKNOWN));
            }
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            entityManager.mergeSaveOrUpdate(scheduleItem);
        }
        return filteredAttendances;
    }


    private void updatePaymentsForFreeSchedule(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo payrollCalculationInfo) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updatePaymentsForFreeSchedule(%s)", attendanceEntry));
        }

        if (!attendanceEntry.isConfirmed()) {
            throw Exceptions.illegalArgument("AttendanceEntry %s with interval %s should be confirmed!",
                    attendanceEntry, attendanceEntry.getDateInterval());
        }
        //Сначала удаляем
        PayrollCalculation.deleteTransactionsOf(transactionsDao, attendanceEntry);
        // Because the earlier transactions were deleted just above, calling this again for the
        // same entry leaves exactly one payment, or none if the new sum is not positive.
        Date transactionDate = getTransactionDate(attendanceEntry);

        DateInterval workedInterval = attendanceEntry.getDateInterval();

        // The length is measured in local times and then priced by the payment table.
        long workedMinutes = workedInterval.getLengthMinutesForLocalTimes();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("worked %s minutes by free schedule on attendance with %s", workedMinutes, workedInterval));
        }
        BigDecimal paymentSum = paymentTable.calcPaymentSumFor(payrollCalculationInfo, workedMinutes);
        // A zero or negative sum creates no transaction. The entry then has no payment at all,
        // since its old ones are already gone.
        if (paymentSum.signum() > 0) {
            StringBuilder comment = new StringBuilder();
            comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_PROCESSED),
                    formatHourAndMinuteString(workedMinutes),
                    DateUtils.DATETIME_FORMAT.format(workedInterval.getDateFrom()),
                    DateUtils.DATETIME_FORMAT.format(workedInterval.getDateTo())
            ));

            AttendanceType type = attendanceEntry.getAttendanceType();
            if (type != null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("will use pay koeff %s from attendanceType %s",
                            type.getPayKoeff(), type.getName())
                    );
                }
                // Scaling happens after the positivity check; for example, 480 minutes priced at
                // 1000 with a coefficient of 1.5 gives 1500. Entries without a type are paid the
                // table sum unchanged, and their comment names no type.
                paymentSum = paymentSum.multiply(type.getPayKoeff());
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("corrected payment sum %s", paymentSum));
                }
                comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_BY_TYPE),
                        type.getNotation(), type.getPayKoeffAsPercent()
                ));
            }

            // One payment is saved per entry, linked to the entry and carrying the localized
            // comment built above.
            PersonalSessionClosedPayment transaction = new PersonalSessionClosedPayment(transactionDate, paymentSum, attendanceEntry);
            transaction.setComment(comment.toString());
            transaction.mergeSaveOrUpdate();
        }
    }

    @Override
    public void cleanPenalties(User user, Date dateFrom, Date dateTo) {
        Collection<EmployeeScheduleItem> scheduleItems;
        // Unlike recalculate, both bounds are exclusive here, so items that only touch dateFrom or
        // dateTo are left alone.
        scheduleItems = scheduleItemDao.getAllThatIntersectsCopy(user, IntervalCriteria.betweenExclusive(dateFrom, dateTo));
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            deleteMissPenaltiesOf(scheduleItem);
            cleanPenaltyOverrides(scheduleItem);
            // Besides penalties and overrides, the item's state and all three penalty cancels are
            // reset before the merge.
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            scheduleItem.setEarlyPenaltyCancel(null);
            scheduleItem.setLatePenaltyCancel(null);
            scheduleItem.setMissPenaltyCancel(null);
            scheduleItem.merge();
        }
    }
}
