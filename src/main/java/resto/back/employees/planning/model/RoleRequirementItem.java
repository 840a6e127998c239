/*
 * Stores how many employees of one role a department needs, from a start date up to a stored end
 * limit, optionally tied to a schedule type, as a keyed time table item. The key combines
 * department and role and is rebuilt on every getKey call. Changing either one through its setter
 * therefore changes the key the item reports. The setters for department, role, schedule type and
 * count wrap their change in updating() and update(), and both dates are stored through
 * DateUtils.copyDateNotNull.
 */
package resto.back.employees.planning.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.ScheduleType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.Role;
import resto.utils.DateUtils;

/**
 * Параметры, по которым нужно подобрать сотрудников для работы
 * Здесь расписание (ScheduleType) не обязательное
 */
@SuppressWarnings("JpaAttributeTypeInspection")
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@Inheritance
public class RoleRequirementItem extends AbstractKeyedTimeTableItem<RoleRequirementKey> {

    /**
     * The strings name persisted fields. dateFrom and dateTo are not declared in this class, so
     * those two refer to fields that live outside it.
     */
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Role> ROLE = new Property<>("role");

    /**
     * Returned through the getDateToLimit override and used as the upper date in toStringOverride.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private Date dateToLimit;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @javax.validation.constraints.NotNull
    @NotNull
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @javax.validation.constraints.NotNull
    @NotNull
    private Role role;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ScheduleType scheduleType;

    /**
     * No range check is made, so zero or negative counts are stored as given.
     */
    private int employeesRequired;

    /**
     * No-arg form required by JPA. scheduleType may stay null legitimately, while department, role
     * and dateToLimit are null only until the entity is populated.
     */
    protected RoleRequirementItem() {
        dateToLimit = null;
        department = null;
        role = null;
    }

    public RoleRequirementItem(@NotNull Guid id, @NotNull Date dateFrom, @NotNull Date dateToLimit,
                               @NotNull DepartmentEntity department, @NotNull Role role,
                               @Nullable ScheduleType scheduleType, int employeesRequired) {
        // dateFrom goes to the base constructor together with the id, and the two dates are not
        // checked against each other.
        super(id, DateUtils.copyDateNotNull(dateFrom));
        this.dateToLimit = DateUtils.copyDateNotNull(dateToLimit);
        this.department = department;
        this.role = role;
        this.scheduleType = scheduleType;
        this.employeesRequired = employeesRequired;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public RoleRequirementKey getKey() {
        // A new key is built on each call from the current department and role, so the key follows
        // any later setDepartment or setRole call.
        return RoleRequirementKey.of(department, role);
    }

    @Override
    @NotNull
    public Date getDateToLimit() {
        return dateToLimit;
    }

    public void setDateToLimit(@NotNull Date dateToLimit) {
        this.dateToLimit = DateUtils.copyDateNotNull(dateToLimit);
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    @NotNull
    public Role getRole() {
        return role;
    }

    public void setRole(@NotNull Role role) {
        updating();
        this.role = role;
        update();
    }

    @Nullable
    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(@Nullable ScheduleType scheduleType) {
        updating();
        this.scheduleType = scheduleType;
        update();
    }

    public int getEmployeesRequired() {
        return employeesRequired;
    }

    public void setEmployeesRequired(int employeesRequired) {
        updating();
        this.employeesRequired = employeesRequired;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Needs role to be set, since role.getName() is called on it directly. Example: "<base>
        // {from..limit, role=Cook, employeesRequired=3}", with both dates in
        // DateUtils.DATETIME_ISO_FORMAT.
        return String.format(
                "%s {%s..%s, role=%s, employeesRequired=%d}",
                super.toStringOverride(),
                DateUtils.DATETIME_ISO_FORMAT.format(getDateFrom()),
                DateUtils.DATETIME_ISO_FORMAT.format(getDateToLimit()),
                role.getName(),
                employeesRequired
        );
    }
}
