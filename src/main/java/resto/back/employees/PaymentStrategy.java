/*
 * A cached, persisted time-table record that ties an employee to their pay over a date range. For
 * the main role it holds an hourly rate, a fixed salary and a schedule type, and a specification
 * holds the same figures for every other role. Constructors and date setters move both bounds to
 * the start of a day, except that an end at or after MAX_DATE is kept as MAX_DATE. getPayment and
 * setPayment send a role either to this record's own fields (the main role) or to its
 * specification item. Any write for a STEADY_SALARY role is copied to every steady-salary entry,
 * and validate then checks that these entries agree.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.validate.ValidationInfo;

/**
 * getKey returns the employee, so records are keyed by User; the only declared index is a
 * clustered one on dateTo.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"dateTo"}, clustered = true)
})
@DependsOn(User.class)
public class PaymentStrategy extends AbstractKeyedTimeTableItem<User> implements PayrollCalculationInfo {

    // Property handle for the field named employee.
    public static final Property<User> EMPLOYEE = new Property<>("employee");

    // The public constructor accepts only users whose employee flag is on, but setEmployee stores
    // any value.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    //почасовая плата
    private BigDecimal paymentPerHour;

    /** Твердая ставка */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @DefaultNumber(0)
    private BigDecimal steadySalary = BigDecimal.ZERO;

    // The public constructor and setScheduleType set a non-null value; only
    // setScheduleTypeNullable or the no-arg constructor leave it null.
    @DefaultNull
    @Nullable
    @Enumerated(EnumType.STRING)
    private RoleScheduleType scheduleType;

    // Only stored and returned here; areEqualExceptDates also compares it.
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity salaryDepartment;

    // Persisted as XML in a single column. The public constructor seeds it with the employee's
    // main role; the no-arg constructor leaves its main role null.
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "PaymentStrategy"),
                    @Parameter(name = "fieldName", value = "specification")
            })
    private PaymentStrategySpecification specification;

    // The specification starts empty with a null main role, so getPayment matches the main role
    // against the employee's own main role instead.
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentStrategy() {
        specification = new PaymentStrategySpecification();
    }

    public PaymentStrategy(@org.jetbrains.annotations.NotNull User employee,
                           @org.jetbrains.annotations.NotNull Date dateFrom,
                           @org.jetbrains.annotations.NotNull Date dateTo,
                           @org.jetbrains.annotations.NotNull BigDecimal paymentPerHour,
                           @org.jetbrains.annotations.NotNull RoleScheduleType scheduleType) {
        // The start date is moved to 00:00 of its day before the base class stores it.
        super(adjustStartDate(dateFrom));
        // Rejects the user before any field is assigned.
        if (!employee.isEmployee()) {
            throw new IllegalArgumentException(String.format("The employee flag in '%s' is turned off.", employee));
        }
        this.employee = employee;
        this.paymentPerHour = paymentPerHour;
        this.scheduleType = scheduleType;
        // The specification's main role is the employee's current main role, so this record's own
        // rate and salary apply to that role.
        specification = new PaymentStrategySpecification(employee.getMainRole());
        // The end date is set last, through the private helper rather than the overridable
        // setDateTo.
        setDateToInternal(adjustEndDate(dateTo));
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        // The date is copied through DateUtils first, then moved to the start of its day.
        super.setDateFrom(adjustStartDate(DateUtils.copyDateNotNull(dateFrom)));
    }

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        setDateToInternal(dateTo);
    }

    private void setDateToInternal(@org.jetbrains.annotations.NotNull Date dateTo) {
        super.setDateTo(adjustEndDate(DateUtils.copyDateNotNull(dateTo)));
    }

    private static Date adjustStartDate(@org.jetbrains.annotations.NotNull Date dateFrom) {
        return DateUtils.toStartOfTheDay(dateFrom);
    }

    // Example: 15:30 on some day becomes 00:00 of that day. Any date at or beyond MAX_DATE returns
    // exactly MAX_DATE and is not rounded to a day start.
    private static Date adjustEndDate(@org.jetbrains.annotations.NotNull Date dateTo) {
        if (dateTo.compareTo(DateUtils.MAX_DATE) >= 0) {
            // Специально, чтобы лишний раз не приводить к началу дня.
            return DateUtils.MAX_DATE;
        } else {
            return DateUtils.toStartOfTheDay(dateTo);
        }
    }

    @Override
    public BigDecimal getPaymentPerHour() {
        // A null rate reads as zero here. getPayment and getSteadyPayment put the raw field into
        // their pairs, so they can carry null.
        return (paymentPerHour == null) ? BigDecimal.ZERO : paymentPerHour;
    }

    @Override
    public User getEmployee() {
        return employee;
    }

    @Override
    public User getKey() {
        return employee;
    }

    @Override
    @Nullable
    public Role getRole() {
        // Null when the specification was built without a main role.
        return specification.getMainRole();
    }

    @Override
    public void setRole(Role role) {
        // The change is bracketed by updating() and update(), the same as setSpecification; the
        // plain field setters are not bracketed.
        updating();
        specification.setMainRole(role);
        update();
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride()
                + String.format(
                "paymentPerHour=%s, specification=%s",
                paymentPerHour, specification
        );
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    public void setPaymentPerHour(BigDecimal paymentPerHour) {
        this.paymentPerHour = paymentPerHour;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(@org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        this.steadySalary = steadySalary;
    }

    @Override
    @Nullable
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    @Override
    public void setScheduleType(@org.jetbrains.annotations.NotNull RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setScheduleTypeNullable(@Nullable RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    @Nullable
    public DepartmentEntity getSalaryDepartment() {
        return salaryDepartment;
    }

    @Override
    public void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment) {
        this.salaryDepartment = salaryDepartment;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentStrategySpecification getSpecification() {
        // When the field is null this returns a new empty specification that is not stored, so
        // changes made to it do not reach this record.
        return (specification == null) ? new PaymentStrategySpecification() : specification;
    }

    @Nullable
    public PaymentStrategySpecification getSpecificationNullable() {
        return specification;
    }

    public void setSpecification(@org.jetbrains.annotations.NotNull PaymentStrategySpecification specification) {
        updating();
        this.specification = specification;
        update();
    }

    /**
     * Возвращает выплаты сотруднику при исполнении роли {@code role}.
     *
     * @return {@code Pair<выплата за час, твердая плата>} или {@code null},
     *      если сотрудник не имеет указанной роли.
     */
    @Nullable
    public Pair<BigDecimal, BigDecimal> getPayment(@org.jetbrains.annotations.NotNull Role role) {
        // If the specification has no main role, the role is compared with the employee's main
        // role. Example: specification main role null, employee main role Cook, role Cook gives
        // (paymentPerHour, steadySalary).
        if ((specification.getMainRole() == null && role.equals(employee.getMainRole()))
                // если основная выплата специально не задана (null), можно использовать роль из сотрудника.
                || role.equals(specification.getMainRole())) {
            return new Pair<>(paymentPerHour, steadySalary);
        } else {
            // Other roles are looked up by equality among the specification items. Two matches
            // throw, one returns that item's figures, and none falls through to null.
            List<PaymentStrategySpecificationItem> items = specification.getItems().stream()
                    .filter(item -> item.getRole().equals(role))
                    .collect(Collectors.toList());
            if (items.size() > 1) {
                throw RestoException.format("Found more than one payment strategy specification item for role '%s'", role);
            } else if (!items.isEmpty()) {
                return new Pair<>(items.get(0).getPaymentPerHour(), items.get(0).getSteadySalary());
            }
        }
        return null;
    }

    /**
     * Возвращает ЧАСОВУЮ ПЛАТУ и ТВЕРДУЮ ПЛАТУ сотрудника, если его оплата формируется на основании РЕЖИМА СТАВКА (STEADY_SALARY).
     * Допускается множественные записи в стратегии оплаты (PaymentStrategySpecification) с режимом STEADY_SALARY.
     * @return Pair с выплатами, или null, если не найдено записей с режимом STEADY_SALARY.
     */
    @Nullable
    public Pair<BigDecimal, BigDecimal> getSteadyPayment() {
        // The record's own figures win when the record itself is steady; otherwise the first
        // steady item in list order is used. validate requires all steady entries to agree, so any
        // one of them would do.
        if (this.scheduleType == RoleScheduleType.STEADY_SALARY) {
            return new Pair<>(paymentPerHour, steadySalary);
        }

        if (this.specification!=null) {
            for (PaymentStrategySpecificationItem item : specification.getItems()) {
                if (item.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                    return new Pair<>(item.getPaymentPerHour(), item.getSteadySalary());
                }
            }
        }
        return null;
    }

    /**
     * Устанавливает выплаты сотруднику при выполнении роли {@code role}.
     */
    public void setPayment(@org.jetbrains.annotations.NotNull Role role,
                           @org.jetbrains.annotations.NotNull BigDecimal paymentPerHour,
                           @org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        // роль, загруженная через EntityManager
        Role originalRole = RestoServiceLocator.get(EntityManager.class).get(Role.class, role.getId());
        // выплаты основной роли хранятся в самой стратегии
        if ((specification == null && employee.getMainRole().equals(originalRole))
                || (specification != null && specification.getMainRole() == null
                        && originalRole.equals(employee.getMainRole()))
                || (specification != null && originalRole.equals(specification.getMainRole()))) {
            // The main role's pay is written to the record's own fields, and the schedule type is
            // taken from the passed role rather than the loaded one.
            setPaymentPerHour(paymentPerHour);
            setSteadySalary(steadySalary);
            setScheduleType(role.getScheduleType());
        } else if (specification != null) {
            // выплаты остальных ролей хранятся в элементах спецификации
            List<PaymentStrategySpecificationItem> items = specification.getItems().stream()
                    .filter(item -> originalRole.equals(item.getRole()))
                    .collect(Collectors.toList());
            // A role with no item gets a new one. Otherwise every item matching the loaded role is
            // overwritten.
            if (items.isEmpty()) {
                specification.getItems().add(new PaymentStrategySpecificationItem(originalRole, role.getScheduleType(), paymentPerHour, steadySalary));
            } else {
                specification.getItems().stream()
                        .filter(item -> originalRole.equals(item.getRole()))
                        .forEach(item -> {
                            item.setPaymentPerHour(paymentPerHour);
                            item.setSteadySalary(steadySalary);
                            item.setScheduleType(role.getScheduleType());
                        });
            }
        }

        // The same figures are then copied to every other steady entry. Example: the record is
        // steady with salary 1000, and setPayment gives Waiter (steady) a salary of 1200. A Waiter
        // item is added with 1200, and the record's salary also becomes 1200.
        if (role.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
            if (this.scheduleType == RoleScheduleType.STEADY_SALARY) {
                setPaymentPerHour(paymentPerHour);
                setSteadySalary(steadySalary);
            }

            // можно использовать ТОЛЬКО ОДИН режим выплат STEADY_SALARY
            // если передаваемый режим = STEADY_SALARY, то обновляем.
            if (this.specification != null) {
                for (PaymentStrategySpecificationItem item : specification.getItems()) {
                    if (item.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                        item.setPaymentPerHour(paymentPerHour);
                        item.setSteadySalary(steadySalary);
                    }
                }
            }
        }
    }

    /**
     * Compares two payment strategies ignoring their dates.
     */
    public static boolean areEqualExceptDates(PaymentStrategy ps1, PaymentStrategy ps2) {
        // Compares through the getters, so a null rate equals zero and a null specification equals
        // an empty one. Decimals go through DecimalUtils.areEqual; the dates are not compared.
        return Objects.equals(ps1.getEmployee(), ps2.getEmployee())
                && DecimalUtils.areEqual(ps1.getPaymentPerHour(), ps2.getPaymentPerHour())
                && DecimalUtils.areEqual(ps1.getSteadySalary(), ps2.getSteadySalary())
                && ps1.getScheduleType() == ps2.getScheduleType()
                && Objects.equals(ps1.getSalaryDepartment(), ps2.getSalaryDepartment())
                && Objects.equals(ps1.getSpecification(), ps2.getSpecification());
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);

        // Without a specification only the base checks run.
        if (specification == null) {
            return;
        }

        // All steady salary payments must be equal
        BigDecimal steadyScheduleTypeSteadySalary = null;
        BigDecimal steadyScheduleTypePaymentPerHour = null;
        // When the record is steady, its own figures become the reference for every steady item.
        if (scheduleType == RoleScheduleType.STEADY_SALARY) {
            steadyScheduleTypeSteadySalary = steadySalary;
            steadyScheduleTypePaymentPerHour = paymentPerHour;
        }

        for (PaymentStrategySpecificationItem item : specification.getItems()) {
            // Items with any other schedule type are skipped.
            if (item.getScheduleType() != RoleScheduleType.STEADY_SALARY) continue;

            // Each mismatch adds an error to info instead of throwing, so every differing steady
            // item is reported. Example: reference 1000, items at 1000 and 1200 give one error,
            // for the 1200 item.
            if (steadyScheduleTypeSteadySalary != null &&
                    !DecimalUtils.areEqual(steadyScheduleTypeSteadySalary, item.getSteadySalary())
            ) {
                info.error(String.format("%s has different sums of steady salary: %s and %s.", this, steadyScheduleTypeSteadySalary, item.getSteadySalary()));
            }

            if (steadyScheduleTypePaymentPerHour != null &&
                    !DecimalUtils.areEqual(steadyScheduleTypePaymentPerHour, item.getPaymentPerHour())
            ) {
                info.error(String.format("%s has different sums of steady salary's payment per hour: %s and %s.", this, steadyScheduleTypePaymentPerHour, item.getPaymentPerHour()));
            }

            // Without a steady record, the first steady item sets the reference, and each figure
            // is adopted separately while it is still null.
            if (steadyScheduleTypeSteadySalary == null) {
                steadyScheduleTypeSteadySalary = item.getSteadySalary();
            }
            if (steadyScheduleTypePaymentPerHour == null) {
                steadyScheduleTypePaymentPerHour = item.getPaymentPerHour();
            }
        }
    }
}
