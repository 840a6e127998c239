/*
 * Splits incentive calculation for monthly-revenue programs into calendar months.
 * doCollectSessions turns either a recalculation period or a given set of sessions into a set of
 * month starts. For each month it then loads every session of the department whose revenue falls
 * in that month, clipped to the program availability period. initContexts groups the sessions it
 * is handed by revenue month and builds one CalculationContext per month over the same clipped
 * window. findPayments maps a context's window to transaction dates and keeps only the payments of
 * the context's department.
 */
package resto.incentive.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;

public class MonthlySessionSelector extends DataSelector {

    @Override
    protected Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program, DepartmentEntity department,
                                                              @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                              @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                              @Nullable Collection<CloseSessionEvent> sessions) {
        // Months are keyed by their first day in a set, so many sessions in one month still cause
        // only one load for that month.
        final Set<LocalDate> monthsToRecalculate = new HashSet<>();
        final Collection<CloseSessionEvent> result = new ArrayList<>();
        if (recalculationPeriod != null) {
            // A missing bound falls back to the current month, and a given bound is snapped to the
            // 1st, so a bound on the 17th covers that whole month.
            LocalDate from = recalculationPeriod.getFrom() == null ? LocalDate.now().withDayOfMonth(1) :
                    DateUtils.toLocalDate(recalculationPeriod.getFrom()).withDayOfMonth(1);
            LocalDate to = recalculationPeriod.getTo() == null ? LocalDate.now().withDayOfMonth(1) :
                    DateUtils.toLocalDate(recalculationPeriod.getTo()).withDayOfMonth(1);
            // The do-while always adds the start month, even when to is earlier, and includes the
            // month of to: January 1st to any day in March yields January, February and March.
            do {
                monthsToRecalculate.add(from);
                from = from.plusMonths(1);
            } while (from.isBefore(to) || from.isEqual(to));
        } else {
            // Without a recalculation period the sessions argument is required; Validate throws on
            // null.
            Validate.notNull(sessions);
            for (CloseSessionEvent session : sessions) {
                // Sessions are assigned to a month by their revenue date as given by the shared
                // helper function.
                final LocalDate firstDayOfMonth = DateUtils.toLocalDate(IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(session));
                monthsToRecalculate.add(firstDayOfMonth.withDayOfMonth(1));
            }
        }
        for (LocalDate firstDayOfMonth : monthsToRecalculate) {
            // Adding a month and subtracting a day gives the true last day for any month length,
            // including February in leap years.
            LocalDate lastDayOfMonth = firstDayOfMonth.plusMonths(1).minusDays(1);

            // The window is the intersection of the month and the availability period; a null
            // availability end sorts last, so the month end wins.
            Date periodFrom = Ordering.<Date>natural().max(programAvailabilityPeriod.getFrom(), DateUtils.toDate(firstDayOfMonth));
            Date periodTo = DateUtils.DATE_NULL_LAST_ORDERING.min(programAvailabilityPeriod.getTo(), DateUtils.toDate(lastDayOfMonth));
            // The upper bound is the start of the day after periodTo and is excluded, so sessions
            // at any time on the last day are still included.
            final IntervalCriteria<Date> affectedPeriod = IntervalCriteria.betweenIncludingLower(periodFrom, DateUtils.toStartOfTheNextDay(periodTo));

            final LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
            final Collection<CloseSessionEvent> periodSessions = loadedIncentiveData.getSessions(department, affectedPeriod);
            result.addAll(periodSessions);
        }
        return result;
    }

    @Override
    @NotTransacted
    public void initContexts(IncentiveData data, @NotNull IntervalCriteria<Date> programAvailabilityPeriod, boolean loadDataFromDb, boolean loadSales) {
        List<SessionData> sessionDataList = data.getSessionDataList();
        IncentiveProgram program = data.getProgram();
        // Guards against being called for a program this selector does not apply to.
        if (!program.isRevenueMonthly()) {
            throw RestoException.format("Only monthly programs are allowed here.");
        }
        // HashMultimap keeps a set per month, so an equal SessionData added twice appears once;
        // month iteration order is unspecified.
        Multimap<LocalDate, SessionData> periodSessionMultimap = HashMultimap.create();
        for (SessionData sessionData : sessionDataList) {
            final Date date = IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(sessionData.getCloseEvent());
            final LocalDate firstDayOfMonth = DateUtils.toLocalDate(date).withDayOfMonth(1);
            periodSessionMultimap.put(firstDayOfMonth, sessionData);
        }
        final Map<LocalDate, Collection<SessionData>> periodSessionMap = periodSessionMultimap.asMap();
        final IncentiveCalculator calculator = data.getCalculator();
        final DepartmentEntity department = data.getDepartment();
        final List<CalculationContext> contexts = new ArrayList<>();
        for (Map.Entry<LocalDate, Collection<SessionData>> entry : periodSessionMap.entrySet()) {
            final LocalDate firstDayOfMonth = entry.getKey();
            // Same last-day computation as in doCollectSessions, here via the 1st of the next
            // month minus one day.
            final LocalDate lastDayOfMonth = firstDayOfMonth.plusMonths(1).withDayOfMonth(1).minusDays(1);
            final Collection<SessionData> sessionDataCollection = entry.getValue();

            Date startPeriod = Ordering.<Date>natural().max(programAvailabilityPeriod.getFrom(), DateUtils.toDate(firstDayOfMonth));
            Date endPeriod = DateUtils.DATE_NULL_LAST_ORDERING.min(programAvailabilityPeriod.getTo(), DateUtils.toDate(lastDayOfMonth));
            // Unlike the session load, both ends here are inclusive plain dates and are not
            // shifted to the next day.
            final IntervalCriteria<Date> periodWithTime = IntervalCriteria.betweenInclusive(startPeriod, endPeriod);

            final CalculationContext context = new CalculationContext(department, sessionDataCollection, periodWithTime);
            // When loadSales is false the context holds only its sessions and window; the
            // calculator does not initialise it.
            if (loadSales) {
                calculator.initContext(context, loadDataFromDb);
            }
            contexts.add(context);
        }
        // Replaces any contexts previously stored on data with the monthly ones.
        data.setContexts(contexts);
    }

    @Override
    public Set<IncentivePayment> findPayments(CalculationContext context, @Nullable Guid employeeId, IncentiveProgram program) {
        final IntervalCriteria<Date> sessionPeriod = context.getPeriodWithTime();
        // Null bounds stay null so an open-ended window stays open, and the strictness flags are
        // copied unchanged.
        final Date transactionPeriodFrom = sessionPeriod.getFrom() != null ? IncentivePayment.getTransactionDate(sessionPeriod.getFrom(), program) : null;
        final Date transactionPeriodTo = sessionPeriod.getTo() != null ? IncentivePayment.getTransactionDate(sessionPeriod.getTo(), program) : null;
        final IntervalCriteria<Date> transactionPeriod = new IntervalCriteria<>(transactionPeriodFrom, sessionPeriod.isStrictFrom(), transactionPeriodTo, sessionPeriod.isStrictTo());
        final LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        final DepartmentEntity department = context.getDepartment();
        final Collection<IncentivePayment> payments = loadedIncentiveData.findEmployeeProgramPayments(employeeId, program, transactionPeriod);
        // The payment lookup uses only employee, program and period, so payments from other
        // departments are dropped here.
        final Collection<IncentivePayment> departmentPayments = Collections2.filter(payments, Predicates.compose(Predicates.equalTo(department), IncentivePayment.FUNCTION_DEPARTMENT));
        return new HashSet<>(departmentPayments);
    }

    @Override
    public boolean isApplicable(IncentiveProgram program) {
        return program.isRevenueMonthly();
    }

}
