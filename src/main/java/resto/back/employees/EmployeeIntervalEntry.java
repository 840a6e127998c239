/*
 * Abstract persisted base for a per-employee record that holds over a date range, with a work
 * department, a salary department, an optional role, and creation and last-edit info. Mutators
 * wrap each change in updating() and update() from CachedEntity. setDates also runs every old and
 * new bound through EntityManager.assertDateInPeriod, then assigns through runWithRecompute, which
 * hands the change to the subclass's runWithRecomputeOverride once per outermost call. The
 * effective role comes from the explicit role, else from PaymentTable, else from the employee's
 * main role.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Базовый класс для записей, определяющих свойства конкретного работника
 * в определенном периоде.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
        // The first two indexes pair the employee with each bound of the interval, and the
        // clustered one orders rows by department and then start date.
        @TableIndex(columnNames = {"employee", "dateFrom"}),
        @TableIndex(columnNames = {"employee", "dateTo"}),
        @TableIndex(columnNames = "salaryDepartment"),
        // кластерный индекс
        @TableIndex(columnNames = {"department", "dateFrom"}, clustered = true)
})
public abstract class EmployeeIntervalEntry extends CachedEntity implements Validatable {

    // These string names equal the persisted field names declared below, so renaming a field means
    // updating its constant too.
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    public static final Property<User> EMPLOYEE = new Property<>("employee");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<DepartmentEntity> SALARY_DEPARTMENT = new Property<>("salaryDepartment");

    // These read the fields directly, and FUNCTION_DATE_TO yields null for an open-ended entry.
    public final static Function<EmployeeIntervalEntry, Date> FUNCTION_DATE_FROM = e -> e.dateFrom;
    public final static Function<EmployeeIntervalEntry, Date> FUNCTION_DATE_TO = e -> e.dateTo;
    public final static Function<EmployeeIntervalEntry, DateInterval> FUNCTION_DATE_INTERVAL = EmployeeIntervalEntry::getDateInterval;
    // Sorts ascending by start date; Guava's natural ordering does not accept nulls, so an entry
    // with a null dateFrom makes the comparison throw.
    public static final Ordering<EmployeeIntervalEntry> ORDERING_DATE_FROM = Ordering.natural().onResultOf(FUNCTION_DATE_FROM);
    public final static Function<EmployeeIntervalEntry, User> FUNCTION_EMPLOYEE = EmployeeIntervalEntry::getEmployee;
    public final static Function<EmployeeIntervalEntry, DepartmentEntity> FUNCTION_DEPARTMENT = EmployeeIntervalEntry::getDepartment;

    @Column(name = "dateFrom")
    private Date dateFrom;

    // Null means no end; setDates skips the period check for a null bound and validate skips the
    // order check.
    @Column(name = "dateTo")
    private Date dateTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    // When null, getEffectiveRole falls back to the payment strategy active at dateFrom.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Role role;

    // Filled from TerminalSessionImpl.getOpDate by the full constructor; setCreated can replace
    // it.
    @DefaultNull
    private Date created;

    // The embedded date and user go to the columns modified and lastEditor; only setDates
    // refreshes this automatically.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "lastEditor"))})
    @DefaultNull
    private OperationInfo modifiedInfo;

    /**
     * Отдел работы работника.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department = null;

    /**
     * Отдел расчёта ЗП работника.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity salaryDepartment = null;

    /**
     * Признак того, что выполняется изменение свойств, влияющих на пересчет зарплаты.
     */
    @Transient
    private transient boolean isRecomputeInProgress = false;

    // Leaves every field at its default, so department, salaryDepartment and both dates stay null
    // until set or loaded.
    @ConstructorWithoutArgs
    protected EmployeeIntervalEntry() {
    }

    /**
     * @param dateTo Если null, то представляет бесконечность.
     * @param role   Если не null, то имеет приоритет над PaymentTable соответствующего периода.
     */
    protected EmployeeIntervalEntry(@org.jetbrains.annotations.NotNull Guid id,
                                    @org.jetbrains.annotations.NotNull Date dateFrom, @Nullable Date dateTo,
                                    User employee, @Nullable Role role,
                                    @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id);

        // Input dates are copied, so later changes to the caller's Date objects do not reach this
        // entry; a null dateFrom throws here.
        this.dateFrom = new Date(dateFrom.getTime());
        this.dateTo = dateTo != null ? new Date(dateTo.getTime()) : null;
        this.employee = employee;
        this.role = role;
        this.department = department;
        // getSalaryDepartment throws until setSalaryDepartment is called; use
        // getSalaryDepartmentNullable to test whether it is set.
        this.salaryDepartment = null;
        this.created = TerminalSessionImpl.getOpDate();
    }

    // Returns the stored Date instance itself, not a copy.
    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public User getEmployee() {
        return employee;
    }

    @Nullable
    public DepartmentEntity getDepartmentNullable() {
        return this.department;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity newDepartment) {
        // Every mutator here calls updating() before assigning and update() after it, in that
        // order.
        updating();
        this.department = newDepartment;
        update();
    }

    @Nullable
    public DepartmentEntity getSalaryDepartmentNullable() {
        return this.salaryDepartment;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getSalaryDepartment() {
        // Throws NullPointerException with a message naming this entry when the salary department
        // was never set.
        return Objects.requireNonNull(this.salaryDepartment, String.format("EmployeeIntervalEntry.salaryDepartment is not initialized in %s", this));
    }

    public void setSalaryDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity salaryDepartment) {
        updating();
        this.salaryDepartment = salaryDepartment;
        update();
    }

    public DateInterval getDateInterval() {
        // A new interval is built from the current fields on every call, and its end may be null.
        return new DateInterval(dateFrom, dateTo);
    }

    public void setDates(@org.jetbrains.annotations.NotNull Date newDateFrom, @Nullable Date newDateTo) {
        // before is strict, so equal bounds pass: from 10:00 and to 10:00 is accepted, while to
        // 09:00 is rejected.
        if (newDateTo != null && newDateTo.before(newDateFrom)) {
            throw Exceptions.illegalArgument("Attempt to specify DateFrom (%s) > DateTo (%s)",
                    newDateFrom, newDateTo);
        }

        boolean changedFrom = !DateUtils.areEqual(this.dateFrom, newDateFrom),
                changedTo = !DateUtils.areEqual(this.dateTo, newDateTo);
        // With neither bound changed, the method returns without calling updating(), checking
        // periods or touching modifiedInfo.
        if (!changedFrom && !changedTo) {
            return;
        }

        updating();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // проверяем, то что периоды еще не закрыты
        if (changedFrom) {
            // Both the old and the new start must pass the period check, so an entry can be moved
            // neither out of nor into a date that fails it.
            em.assertDateInPeriod(this.dateFrom);
            em.assertDateInPeriod(newDateFrom);
        }
        if (changedTo) {
            // если старая дата была не бесконечность, то проверяем ее
            if (this.dateTo != null) {
                em.assertDateInPeriod(this.dateTo);
            }
            // новая дата может оказаться бесконечностью
            if (newDateTo != null) {
                em.assertDateInPeriod(newDateTo);
            }
        }

        // Routing the assignment through runWithRecompute lets the subclass wrap the date change
        // in its recompute logic.
        runWithRecompute(() -> {
            dateFrom = DateUtils.copyDate(newDateFrom);
            dateTo = DateUtils.copyDate(newDateTo);
        });
        // Recorded after the dates change and before update(), so the edit is stamped with the
        // current operation.
        setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        update();
    }

    /**
     * Выполняет указанное изменение через runWithRecomputeOverride.
     * Вложенные вызовы выполняют изменение напрямую.
     */
    public void runWithRecompute(@org.jetbrains.annotations.NotNull Runnable modification) {
        // A call made while the flag is set is nested: it runs the change directly, so
        // runWithRecomputeOverride is invoked only by the outermost call, for example when the
        // modification itself calls setDates.
        if (isRecomputeInProgress) {
            modification.run();
        } else {
            isRecomputeInProgress = true;
            try {
                runWithRecomputeOverride(modification);
            } finally {
                // Reset in finally, so a throwing override does not leave later calls treated as
                // nested.
                isRecomputeInProgress = false;
            }
        }
    }


    /**
     * Переопределяемая реализация метода runWithRecompute.
     */
    protected abstract void runWithRecomputeOverride(@org.jetbrains.annotations.NotNull Runnable modification);

    public Date getCreated() {
        return created;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        // Assigns without updating() or update(); setDates calls this between its own pair.
        this.modifiedInfo = modifiedInfo;
    }

    public void setCreated(Date created) {
        // Copies the given date, just as the constructor copies its inputs.
        this.created = DateUtils.copyDate(created);
    }

    @Nullable
    public Role getRole() {
        return role;
    }

    /*
     * Возвращает текущую рабочую роль.
     */
    @Nullable
    public Role getEffectiveRole() {
        // An explicit role wins; otherwise the strategy is looked up for the start of dateFrom's
        // day, so a start of 14:30 is queried at that day's midnight.
        if (role != null)
            return role;
        else {
            PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
            PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, DateUtils.toStartOfTheDay(dateFrom));
            if (paymentStrategy != null)
                return paymentStrategy.getSpecification().getMainRole();
            else
                return null;
        }
    }

    @Nullable
    public Role getEffectiveRoleOrMainRole() {
        Role effectiveRole = getEffectiveRole();
        // Falls back to the employee's main role only when getEffectiveRole returns null.
        return effectiveRole != null ? effectiveRole : employee.getMainRole();
    }

    public void setRole(@Nullable Role role) {
        updating();
        this.role = role;
        update();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Reports an error into info instead of throwing; equal bounds and an open end both pass,
        // matching the rule in setDates.
        if (dateTo != null && dateFrom.after(dateTo)) {
            info.error(String.format("Invalid period [%s; %s]", dateFrom, dateTo));
        }
    }
}
