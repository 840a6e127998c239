/*
 * Builds the explanations an employee sees for one incentive program over a requested period.
 * build() first checks that the employee is enrolled and that the period overlaps the program's
 * availability. It then loads the employee's payments, the close-session events those payments
 * point to and their revenue entries, and indexes the events and entries by session. Finally it
 * branches on the compensation type and emits one ProgramDescription per payment, or a single
 * monthly summary from getMonthlyProgramDescription(). That summary chooses a revenue level from
 * the KPI and formats its formula through createRevenueFormula().
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.employees.IncentivePayment;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueKpiType;
import resto.incentive.SessionRevenueEntry;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class ProgramDescriptionBuilder
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The pattern prints at most two fraction digits and drops trailing zeros, so 10.00 becomes
     * "10" and 1234.5 becomes "1234.5". The default HALF_EVEN rounding turns 12.345 into "12.34".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");

    private static String formatDecimal(Object value)
    {
        synchronized (DECIMAL_FORMAT)
        {
            return DECIMAL_FORMAT.format(value);
        }
    }

    private IncentiveProgram program;
    private User employee;
    private IntervalCriteria<Date> period;
    /**
     * Read only for informational programs, whose payments are reconstructed from it rather than
     * loaded.
     */
    @Nullable
    private IncentiveData incentiveData;

    /**
     * Only stores its arguments; all loading and formatting happens later, in build() or
     * getMonthlyProgramDescription().
     */
    public ProgramDescriptionBuilder(IncentiveProgram program, User employee, IntervalCriteria<Date> period, @Nullable IncentiveData incentiveData)
    {
        this.program = program;
        this.employee = employee;
        this.period = period;
        this.incentiveData = incentiveData;
    }

    /**
     * Returns the descriptions for the current program, employee and period, or an empty list when
     * the program does not apply to them.
     */
    public Collection<ProgramDescription> build()
    {
        // An employee outside the program, or a period with no overlap with the availability
        // window, gives an empty result rather than an error.
        if (!program.getEmployeesNotNull().contains(employee) || !IntervalCriteria.intersects(period, program.getAvailabilityPeriod()))
        {
            return Collections.emptyList();
        }
        Collection<ProgramDescription> result = new ArrayList<>();
        CompensationType compensationType = program.getCompensationType();
        LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);
        // Informational programs have no stored payments, so their payments are derived from
        // incentiveData. All other programs read the employee's payments for this program and
        // period.
        Collection<IncentivePayment> periodPayments = program.isInformational()
                ? IncentiveHelper.collectInformationalProgramPayments(incentiveData, employee)
                : data.findEmployeeProgramPayments(employee.getId(), program, period);
        CloseSessionEventsDao cseDao = RestoServiceLocator.get(LoadedCloseSessionEvents.class);
        // The session ids go into a set, so each close event is requested once even when several
        // payments share a session.
        Collection<CloseSessionEvent> sessionEvents = cseDao.getBySessionIds(new HashSet<>(Collections2.transform(periodPayments, AccountingTransaction.FUNCTION_SESSION_ID)));
        // Maps.uniqueIndex throws IllegalArgumentException if two events share a session id, so
        // each session must have exactly one close event here.
        Map<Guid, CloseSessionEvent> sessionEventMap = Maps.uniqueIndex(sessionEvents, closeEvent -> closeEvent.getSessionId());

        Collection<SessionRevenueEntry> revenueEntries = data.getRevenueEntries(sessionEvents, program, employee);
        // Keyed by close event; only the SHIFT branch reads it, to find the revenue of a payment's
        // session.
        Map<CloseSessionEvent, SessionRevenueEntry> revenueEntryMap = Maps.uniqueIndex(revenueEntries, SessionRevenueEntry.FUNCTION_SESSION);

        String currencyShortName = CorporationService.getCurrencyShortName();
        switch (compensationType)
        {
            case FIXED_PAYMENT :
            {
                // Each payment becomes its own description, carrying the paid sum and a formula
                // that explains it.
                for (IncentivePayment payment : periodPayments)
                {
                    ProgramDescription description = new ProgramDescription(program);
                    description.setSum(payment.getSum());
                    Guid sessionId = payment.getSessionId();
                    CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                    String paymentSumFormatted = formatDecimal(payment.getSum());
                    String formula;
                    if (sessionEvent != null)
                    {
                        description.setSessionEvent(sessionEvent);

                        // Revenue is queried again for just this one session, and only the first
                        // entry returned is used.
                        revenueEntries = data.getRevenueEntries(Collections.singletonList(sessionEvent), program, employee);
                        Iterator<SessionRevenueEntry> iterator = revenueEntries.iterator();
                        if (iterator.hasNext())
                        {
                            SessionRevenueEntry revenueEntry = iterator.next();
                            BigDecimal fixedCompensationValue = program.getFixedCompensationValue();
                            String compensationFormatted = formatDecimal(fixedCompensationValue);
                            String revenueFormatted = formatDecimal(revenueEntry.getRevenue());
                            // For a FIXED calculation, revenue 500 and fixed value 2 give "500 * 2
                            // <currency>". Any other type reads the value as a percentage, so
                            // value 5 gives "5% * 500 <currency>"; the "%%" prints a literal
                            // percent sign.
                            formula = (program.getCalculationType() == CalculationType.FIXED) ?
                                String.format("%s * %s %s", revenueFormatted, compensationFormatted, currencyShortName) :
                                String.format("%s%% * %s %s", compensationFormatted, revenueFormatted, currencyShortName);
                        }
                        else
                        {
                            // When the session has no revenue entry, the formula falls back to the
                            // paid amount alone, e.g. "150 <currency>".
                            formula = String.format("%s %s", paymentSumFormatted, currencyShortName);
                        }
                    }
                    else
                    {
                        // A missing close event is logged, not thrown. The description then has no
                        // session event, and its formula shows only the paid sum.
                        LOG.warn.format("CloseSessionEvent is not found by session id=%s", sessionId);
                        formula = String.format("%s %s", paymentSumFormatted, currencyShortName);
                    }
                    description.setFormula(formula);
                    result.add(description);
                }
                break;
            }
            case REVENUE_LEVEL :
            {
                // The revenue calculation type decides the scope of the levels: per shift, per
                // month, or accumulated over a period.
                switch (program.getRevenueCalculationType())
                {
                    case SHIFT :
                        for (IncentivePayment payment : periodPayments)
                        {
                            ProgramDescription description = new ProgramDescription(program);
                            description.setSum(payment.getSum());
                            Guid sessionId = payment.getSessionId();
                            CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                            description.setSessionEvent(sessionEvent);

                            SessionRevenueEntry revenueEntry = revenueEntryMap.get(sessionEvent);
                            BigDecimal paymentRevenueLevel = payment.getRevenueLevel();
                            if (revenueEntry != null)
                            {
                                description.setRevenueLastLevelSum(revenueEntry.getRevenue());
                            }
                            // The payment records which level threshold it reached; that threshold
                            // is the key for the level's display name.
                            String levelName = program.getRevenueLevelNames().get(paymentRevenueLevel);
                            description.setRevenueLastLevelName(levelName);
                            result.add(description);
                        }
                        break;
                    case MONTH :
                        // Monthly programs produce a single summary description, whatever the
                        // number of payments in the period.
                        result.add(getMonthlyProgramDescription());
                        break;
                    case PERIOD :
                    case ALL :
                    {
                        // With no payment in the requested period, one description is still
                        // emitted so the employee can see progress toward a level.
                        if (periodPayments.isEmpty())
                        {
                            ProgramDescription description = new ProgramDescription(program);
                            // Payments are queried again with a null period in place of the
                            // requested one.
                            Collection<IncentivePayment> allPayments = data.findEmployeeProgramPayments(employee.getId(), program, null);
                            if (allPayments.isEmpty())
                            {
                                // When the employee has never been paid, the description shows the
                                // revenue accumulated in the revenue period that contains the end
                                // of the requested period.
                                IntervalCriteria<Date> revenuePeriod = program.getRevenuePeriod(period.getTo());
                                revenueEntries = data.getRevenueEntries(Collections.singleton(employee), program, revenuePeriod);
                                BigDecimal revenue = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
                                description.setRevenueLastLevelSum(revenue);
                            }
                            else
                            {
                                // The most recent payment by event date supplies both the level
                                // name and the level threshold value.
                                IncentivePayment lastPayment = Collections.max(allPayments, Ordering.natural().onResultOf(RestoEvent.FUNCTION_DATE));
                                BigDecimal revenueLevel = lastPayment.getRevenueLevel();
                                String levelName = program.getRevenueLevelNames().get(revenueLevel);
                                description.setRevenueLastLevelName(levelName);
                                description.setRevenueLastLevelSum(revenueLevel);
                            }
                            result.add(description);
                            // This break leaves the PERIOD/ALL case, so the per-payment loop below
                            // runs only when the period has payments.
                            break;
                        }
                        for (IncentivePayment payment : periodPayments)
                        {
                            ProgramDescription description = new ProgramDescription(program);
                            description.setSum(payment.getSum());
                            Guid sessionId = payment.getSessionId();
                            CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                            description.setSessionEvent(sessionEvent);
                            if (sessionEvent != null)
                            {
                                Date dateTo = sessionEvent.getOpenDate();
                                // Sums the revenue of every entry for this employee whose session
                                // opened no later than this payment's session, with null revenue
                                // counted as zero. For example, earlier sessions with revenue 100,
                                // null and 250 give 350.
                                BigDecimal revenueSum = data.getRevenueEntries(this.employee, program).stream()
                                        .filter(entry -> entry.getCloseEvent().getOpenDate().compareTo(dateTo) <= 0)
                                        .map(entryRevenue -> entryRevenue.getRevenue() != null ? entryRevenue.getRevenue() : BigDecimal.ZERO)
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                description.setRevenueLastLevelSum(revenueSum);
                            }
                            BigDecimal paymentRevenueLevel = payment.getRevenueLevel();
                            String levelName = program.getRevenueLevelNames().get(paymentRevenueLevel);
                            description.setRevenueLastLevelName(levelName);
                            result.add(description);
                        }
                        break;
                    }
                    // Any other revenue calculation type adds no descriptions.
                    default :
                        break;
                }
                break;
            }
            case QUANTITY :
            {
                for (IncentivePayment payment : periodPayments)
                {
                    ProgramDescription description = new ProgramDescription(program);
                    description.setSum(payment.getSum());
                    Guid sessionId = payment.getSessionId();
                    CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                    description.setSessionEvent(sessionEvent);
                    result.add(description);
                }
                break;
            }
            default :
                // A compensation type with no case here is reported as an error rather than
                // silently skipped.
                throw RestoException.format("Unknown compensation type: %s", compensationType);
        }
        return result;
    }

    /**
     * Summarises a monthly revenue-level program for the revenue period containing the start of
     * the requested period. It computes the KPI, selects the reached level, and attaches the
     * latest payment's sum and formula.
     */
    public ProgramDescription getMonthlyProgramDescription()
    {
        // Throws NullPointerException when the program defines no revenue period for the start
        // date.
        IntervalCriteria<Date> revenuePeriod = Objects.requireNonNull(program.getRevenuePeriod(period.getFrom()));
        LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);

        ProgramDescription description = new ProgramDescription(program);
        description.setProgram(program);
        Collection<SessionRevenueEntry> revenueEntries = data.getRevenueEntries(Collections.singleton(employee), program, revenuePeriod);

        RevenueKpiType revenueKpiType = program.getRevenueKpiType();
        Map.Entry<BigDecimal, BigDecimal> levelEntry = null;
        // this map contains key - revenue level value, value - payment value
        TreeMap<BigDecimal, BigDecimal> revenueCompensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        BigDecimal accountingRevenue;
        switch (revenueKpiType)
        {
            // The KPI is the program's revenue as a share of total revenue, while the formula
            // shows the unfiltered total. A zero total skips the division and leaves no level and
            // no sum.
            case PERCENT_OF_TOTAL_REVENUE :
                BigDecimal revenueUnfiltered = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE_UNFILTERED);
                accountingRevenue = revenueUnfiltered;
                if (!DecimalUtils.isZero(revenueUnfiltered))
                {
                    BigDecimal revenueFiltered = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
                    BigDecimal programToAllRevenuePercent = IncentiveHelper.calculateRevenuePercentKpi(revenueFiltered, revenueUnfiltered);
                    description.setRevenueLastLevelSum(programToAllRevenuePercent);
                    levelEntry = revenueCompensationMap.floorEntry(programToAllRevenuePercent);
                }
                break;

            case DIRECT_REVENUE :
                BigDecimal directRevenue = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
                accountingRevenue = directRevenue;
                // Zero revenue leaves both the level and the displayed sum unset.
                if (!DecimalUtils.isZero(directRevenue))
                {
                    description.setRevenueLastLevelSum(directRevenue);
                    levelEntry = revenueCompensationMap.floorEntry(directRevenue);
                }
                break;

            // Unlike the other KPIs, the displayed sum is always set here, to zero when no minutes
            // were worked.
            case REVENUE_PER_HOUR :
                BigDecimal revenueFiltered = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
                accountingRevenue = revenueFiltered;
                BigDecimal workedMinutes = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_WORKED_MINUTES);
                BigDecimal revenuePerHour = BigDecimal.ZERO;
                if (!DecimalUtils.isZero(workedMinutes))
                {
                    revenuePerHour = IncentiveHelper.calculateRevenuePerHourKpi(revenueFiltered, workedMinutes);
                    levelEntry = revenueCompensationMap.floorEntry(revenuePerHour);
                }
                description.setRevenueLastLevelSum(revenuePerHour);
                // longValue truncates fractional minutes, so 90.7 minutes is stored as 90.
                description.setWorkedMinutes(BigDecimal.valueOf(workedMinutes.longValue()));

                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                // Worked intervals come from payroll inside a transaction, over the whole
                // requested period rather than the revenue period. Their total is stored apart
                // from the minutes summed from the revenue entries.
                Collection<DateInterval> intervals = em.callTransacted(() ->
                {
                    DepartmentEntity rmsDepartment = DepartmentService.getCurrentDepartmentUnsafe();
                    PayrollCalculation payroll = RestoServiceLocator.get(PayrollCalculation.class);
                    Collection<DateInterval> workedIntervals = payroll.collectWorkedIntervals(employee, rmsDepartment, period.getFrom(), period.getTo());
                    return workedIntervals;
                });

                long workedMinutesTotal = 0;
                for (DateInterval interval : intervals)
                {
                    // The interval lengths are added together, so intervals of 240 and 180 minutes
                    // give a total of 420.
                    long lengthMinutes = interval.getLengthMinutesForLocalTimes();
                    workedMinutesTotal += lengthMinutes;
                }
                description.setWorkedMinutesTotal(BigDecimal.valueOf(workedMinutesTotal));
                break;

            default :
                throw RestoException.format("Unknown revenue kpi type: %s", revenueKpiType);
        }

        BigDecimal levelCompensationValue = null;
        // Without a reached level, levelCompensationValue stays null, so a non-FIXED program gets
        // no formula.
        if (levelEntry != null)
        {
            BigDecimal levelValue = levelEntry.getKey();
            levelCompensationValue = levelEntry.getValue();

            String levelName = program.getRevenueLevelNames().get(levelValue);
            description.setRevenueLastLevelName(levelName);
            description.setAnyLevelReached(true);
        }

        // Payments are searched over whole months, from the first day of the period's first month
        // up to, but not including, the first day of the month after its end. A period from the
        // 10th of one month to the 20th of the next therefore covers both months in full; a null
        // bound stays open.
        IntervalCriteria<Date> monthPeriod = IntervalCriteria.betweenIncludingLower(
                period.getFrom() == null ? null : DateUtils.toStartOfTheMonth(period.getFrom()),
                period.getTo() == null ? null : DateUtils.toStartOfNextMonth(period.getTo()));
        Collection<IncentivePayment> periodPayments = data.findEmployeeProgramPayments(employee.getId(), program, monthPeriod);
        if (!periodPayments.isEmpty())
        {
            // Only the latest payment in those months sets the sum and formula; with no payments,
            // both stay unset.
            IncentivePayment payment = Collections.max(periodPayments, Ordering.natural().onResultOf(RestoEvent.FUNCTION_DATE));
            BigDecimal paymentSum = payment.getSum();

            String formula = createRevenueFormula(accountingRevenue, levelCompensationValue, paymentSum);
            description.setFormula(formula);
            description.setSum(paymentSum);
        }
        return description;
    }

    @Nullable
    private String createRevenueFormula(BigDecimal accountingRevenue, @Nullable BigDecimal levelCompensationValue, BigDecimal sum)
    {
        String currencyShortName = CorporationService.getCurrencyShortName();
        String formula = null;
        if (program.getCalculationType() == CalculationType.FIXED)
        {
            formula = String.format("%s %s", formatDecimal(sum), currencyShortName);
        }
        else if (levelCompensationValue != null)
        {
            formula = String.format(
                    "%s%% * %s %s",
                    formatDecimal(levelCompensationValue),
                    formatDecimal(accountingRevenue),
                    currencyShortName
            );
        }
        return formula;
    }
}
