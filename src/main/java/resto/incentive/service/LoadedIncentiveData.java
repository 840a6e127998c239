/*
 * Keeps in-memory indexed views over session revenue entries, close-session events and incentive
 * payments, and answers incentive queries by key lookup, date-range search and in-memory filtering
 * of the results. Each view is built once per instance from a key function and a date function,
 * and all query methods read these same views. Only the constructor that takes an entity manager
 * registers the views with that manager; the no-argument constructor registers nothing and leaves
 * the manager field null. Methods that filter first fetch a broad set from an index and then
 * narrow it with Guava predicates or streams.
 */
package resto.incentive.service;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;

public class LoadedIncentiveData {

    /**
     * Revenue entries keyed by program and ordered by the entry date, so a program can be searched
     * over a date range; the program, session and user views all use the IDENTITY hashing
     * strategy.
     */
    private final DefaultIndexedView<SessionRevenueEntry, IncentiveProgram, Date, Guid> revenueProgramIndex = DefaultIndexedView.createIndexedView("SessionRevenueEntry_incentiveProgram", SessionRevenueEntry.FUNCTION_PROGRAM, SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);
    private final DefaultIndexedView<SessionRevenueEntry, CloseSessionEvent, Date, Guid> revenueSessionIndex = DefaultIndexedView.createIndexedView("SessionRevenueEntry_closeSessionEvent", SessionRevenueEntry.FUNCTION_SESSION, SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);
    private final DefaultIndexedView<SessionRevenueEntry, User, Date, Guid> revenueUserIndex = DefaultIndexedView.createIndexedView("SessionRevenueEntry_employee", SessionRevenueEntry.FUNCTION_EMPLOYEE, SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

    /**
     * Composite key built from the ids of the close event, the employee and the program, hashed
     * with EQUALITY_NOTNULL, so entries whose three ids are equal share one key; findRevenueEntry
     * relies on this to fetch a single entry.
     */
    private final DefaultIndexedView<SessionRevenueEntry, Triplet<Guid,Guid,Guid>, Date, Guid> revenueKeyIndex = DefaultIndexedView.createIndexedView("SessionRevenueEntry_tripleCSEEmployeeProgram", new Function<SessionRevenueEntry, Triplet<Guid, Guid, Guid>>() {
        @Override
        public Triplet<Guid, Guid, Guid> apply(@Nullable SessionRevenueEntry input) {
            return Triplet.with(input.getCloseEvent().getId(),
                                input.getEmployee().getId(),
                                input.getProgram().getId());
        }
    }, SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

    // Accounting transaction related indexes
    private final DefaultIndexedView<IncentivePayment, IncentiveProgram, Date, Guid> paymentProgramIndex = DefaultIndexedView.createIndexedView("IncentivePayment_program", IncentivePayment.FUNCTION_PROGRAM, AccountingTransaction.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);
    /**
     * Keyed by the session id rather than the CloseSessionEvent object, which is why findPayments
     * takes a collection of Guids.
     */
    private final DefaultIndexedView<IncentivePayment, Guid, Date, Guid> paymentSessionIndex = DefaultIndexedView.createIndexedView("IncentivePayment_sessionId", IncentivePayment.FUNCTION_SESSION_ID, AccountingTransaction.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

    private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentRevenueIndex = DefaultIndexedView.createIndexedView("CloseSessionEvent_department_dateRevenue", CloseSessionEvent.FUNCTION_DEPARTMENT, IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE, IndexHashingStrategy.IDENTITY);
    /**
     * Same department key as the view above but ranged by CloseSessionEvent.FUNCTION_DATE rather
     * than the revenue date; getSessions searches only this view.
     */
    private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentIndex = DefaultIndexedView.createIndexedView("CloseSessionEvent_department_date", CloseSessionEvent.FUNCTION_DEPARTMENT, CloseSessionEvent.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);


    private AbstractMemoryEntityManager em;

    public LoadedIncentiveData() {
    }

    /**
     * Registers each view against the entity class whose instances it indexes: four revenue views,
     * two session views and two payment views.
     */
    public LoadedIncentiveData(AbstractMemoryEntityManager entityManager) {
        this.em = entityManager;

        em.addIndexedView(SessionRevenueEntry.class, revenueProgramIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueUserIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueSessionIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueKeyIndex);

        em.addIndexedView(CloseSessionEvent.class, sessionDepartmentIndex);
        em.addIndexedView(CloseSessionEvent.class, sessionDepartmentRevenueIndex);

        em.addIndexedView(IncentivePayment.class, paymentProgramIndex);
        em.addIndexedView(IncentivePayment.class, paymentSessionIndex);
    }


    //**************** SessionRevenueEntries *************

    public Collection<SessionRevenueEntry> getRevenueEntries(IncentiveProgram program, IntervalCriteria<Date> period) {
        return revenueProgramIndex.searchRange(program, period);
    }

    public Collection<SessionRevenueEntry> getRevenueEntries( IncentiveProgram program) {
        return revenueProgramIndex.getAll(program);
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(CloseSessionEvent sessionEvent) {
        return revenueSessionIndex.getAll(sessionEvent);
    }

    /**
     * @param program null - all programs
     * @param employee    null = all employees
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(Collection<CloseSessionEvent> sessionEvents, IncentiveProgram program, User employee) {
        // Loads every entry of all the given sessions first; program and employee are then applied
        // as an AND filter over that set.
        Collection<SessionRevenueEntry> entries = revenueSessionIndex.getAll(sessionEvents);
        LinkedList<Predicate<SessionRevenueEntry>> predicates = new LinkedList<Predicate<SessionRevenueEntry>>();
        if (program!=null) {
            Predicate<SessionRevenueEntry> programPredicate = Predicates.compose(Predicates.equalTo(program), SessionRevenueEntry.FUNCTION_PROGRAM);
            predicates.add(programPredicate);
        }
        if (employee!=null) {
            Predicate<SessionRevenueEntry> employeePredicate = Predicates.compose(Predicates.equalTo(employee), SessionRevenueEntry.FUNCTION_EMPLOYEE);
            predicates.add(employeePredicate);
        }

        // Rule: at least one of program or employee must be non-null, because with both null the
        // list is empty and Validate.notEmpty throws IllegalArgumentException. For example,
        // program P with employee null builds one predicate and returns the session entries whose
        // program equals P.
        Validate.notEmpty(predicates);

        return Functions.filter(entries, Predicates.and(predicates));
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(User user) {
        return revenueUserIndex.getAll(user);
    }

    /**
     * @param user - employee
     * @param program - incentive program
     * @return revenue entries of the employee for the program
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(User user, IncentiveProgram program) {
        // Takes all of the user's entries regardless of date and keeps those whose program equals
        // the argument, collected into a new list.
        Collection<SessionRevenueEntry> userEntries = revenueUserIndex.getAll(user);

        return userEntries
                .stream()
                .filter(entry -> entry.getProgram().equals(program))
                .collect(Collectors.toList());
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(Collection<User> users, IncentiveProgram program, @NotNull IntervalCriteria<Date> revenuePeriod) {
        Collection<SessionRevenueEntry> result = new ArrayList<>();

        for (final User user : users) {
            // Each user gets a separate range search, and the matches are appended in the order of
            // the users collection, so a user listed twice contributes their entries twice.
            // program.equals is called on every entry found, so program must be non-null whenever
            // any user has entries in the period.
            Collection<SessionRevenueEntry> userEntries = revenueUserIndex.searchRange(user, revenuePeriod);
            userEntries.stream()
                    .filter(entry -> program.equals(entry.getProgram()))
                    .forEach(result::add);
        }
        return result;
    }

    //*************** Close session events


    /**
     * @param  departmentEntity - null for all departments
     */
    public Collection<CloseSessionEvent> getSessions(@Nullable DepartmentEntity departmentEntity,
                                                     @NotNull IntervalCriteria<Date> period) {
        // A null department means the search covers all departments: the range is applied across
        // every key of the view and the results are joined.
        if (departmentEntity == null) {
            return sessionDepartmentIndex.searchRangeUnion(period);
        }
        return sessionDepartmentIndex.searchRange(departmentEntity, period);
    }


    //****************** Incentive Payments

    public Collection<IncentivePayment> findProgramPayments(Collection<IncentiveProgram> programs) {
        // Gathers the payments of every program in the collection from the program view, with no
        // date restriction.
        return paymentProgramIndex.getAll(programs);
    }

    public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program, IntervalCriteria<Date> period) {
        return paymentProgramIndex.searchRange(program, period);
    }

    public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program) {
        return paymentProgramIndex.getAll(program);
    }

    public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, @Nullable Collection<User> employees) {
        if (employees != null) {
            // A null employees collection skips filtering and returns every payment of the
            // sessions. An empty one keeps nothing, because no payment's employee can be contained
            // in it. The contains checks run against the collection returned by
            // CollectionsUtil.optimizeForContains rather than the argument itself.
            final Collection<User> optimizedEmployees = CollectionsUtil.optimizeForContains(employees);
            return Functions.filter(paymentSessionIndex.getAll(sessionIds), new Predicate<IncentivePayment>() {
                @Override
                public boolean apply(@Nullable IncentivePayment input) {
                    return optimizedEmployees.contains(input.getEmployee());
                }
            });
        }

        return paymentSessionIndex.getAll(sessionIds);
    }

    public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, IncentiveProgram program, @Nullable Guid employee) {
        return Functions.filter(paymentSessionIndex.getAll(sessionIds), new Predicate<IncentivePayment>() {
            @Override
            public boolean apply(@Nullable IncentivePayment input) {
                // The employee is matched by the id of the payment's employee, while the program
                // is matched with equals on the program object; a null employee id keeps every
                // employee's payments for that program.
                return (employee == null || employee.equals(input.getEmployee().getId())) && input.getProgram().equals(program);
            }
        });
    }

    @Nullable
    public SessionRevenueEntry findRevenueEntry(Guid closeSessionEvent, Guid employee, Guid program) {
        // Builds the same three-id key the revenue key view uses and returns null when no entry
        // matches it.
        return revenueKeyIndex.getUniqueElement(Triplet.with(closeSessionEvent, employee, program));
    }

    public Collection<IncentivePayment> findEmployeeProgramPayments(@Nullable Guid employeeId, IncentiveProgram program, @Nullable IntervalCriteria<Date> period) {
        Collection<IncentivePayment> incentivePayments;

        // A null period means no date limit, so every payment of the program is taken.
        if (period != null) {
            incentivePayments = paymentProgramIndex.searchRange(program, period);
        } else {
            incentivePayments = paymentProgramIndex.getAll(program);
        }

        if (employeeId != null) {
            // Narrows to one employee by comparing employeeId with the value
            // IncentivePayment.FUNCTION_EMPLOYEE yields for each payment; a null employeeId
            // returns the program's payments unfiltered.
            return Functions.filter(incentivePayments, Predicates.compose(Predicates.equalTo(employeeId),  IncentivePayment.FUNCTION_EMPLOYEE));
        }

        return incentivePayments;
    }

}
