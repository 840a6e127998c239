/*
 * Handles programs calculated per single session: every session becomes its own
 * CalculationContext. Payments are found by the ids of a context's sessions rather than by a date
 * range. isApplicable accepts every program except revenue-based ones with month revenue
 * calculation, which the monthly selector covers.
 */
package resto.incentive.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;

public class SingleSessionSelector extends DataSelector {

    @Override
    protected Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program, DepartmentEntity department,
                                                              @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                              @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                              @Nullable Collection<CloseSessionEvent> sessions) {
        // With a recalculation period, the department's sessions are loaded for exactly that
        // period, without clipping to the availability period.
        if (recalculationPeriod != null) {
            final LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);
            final Collection<CloseSessionEvent> sessionEvents = data.getSessions(department, recalculationPeriod);
            return sessionEvents;
        } else {
            // Without a recalculation period the sessions argument is required; Validate throws on
            // null.
            Validate.notNull(sessions);
            // Collections2.filter returns a live filtered view of the input, keeping only sessions
            // of this department.
            return Collections2.filter(sessions,
                    Predicates.compose(
                            Predicates.equalTo(department), CloseSessionEvent.FUNCTION_DEPARTMENT
                    )
            );
        }
    }

    @Override
    @NotTransacted
    public void initContexts(IncentiveData data, @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                boolean loadDataFromDb, boolean loadSales) {
        final IncentiveCalculator calculator = data.getCalculator();
        final DepartmentEntity department = data.getDepartment();
        final List<CalculationContext> contexts = new ArrayList<>();
        for (SessionData sessionData : data.getSessionDataList()) {
            // No grouping: each SessionData gets its own context, so the context count equals the
            // session count.
            final CalculationContext context = new CalculationContext(department, sessionData);
            // When loadSales is false the context is stored uninitialised by the calculator.
            if (loadSales) {
                calculator.initContext(context, loadDataFromDb);
            }
            contexts.add(context);
        }
        data.setContexts(contexts);
    }

    @Override
    public Set<IncentivePayment> findPayments(CalculationContext context, @Nullable Guid employeeId, IncentiveProgram program) {
        final Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        final LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        // The session ids are passed as a lazy transformed view; the lookup narrows by program
        // and, when given, employee.
        final Collection<IncentivePayment> payments = loadedIncentiveData.findPayments(Collections2.transform(sessionEvents, sessionEvent -> sessionEvent.getSessionId()),
                program, employeeId);
        return new HashSet<>(payments);
    }

    @Override
    public boolean isApplicable(IncentiveProgram program) {
        final RevenueCalculationType revCalcType = program.getRevenueCalculationType();
        // Only the combination of revenue-based and monthly revenue is rejected; a non-revenue
        // program with MONTH type still applies here.
        if (program.isRevenueBased() && revCalcType == RevenueCalculationType.MONTH) {
            return false;
        }
        return true;
    }

}
