/*
 * Describes an employee role as a cached persisted permission owner. It holds a code, pay settings
 * (hourly rate, steady salary and advance), a schedule type, attendance overtime, a flag for
 * working by a substituted card, a flag for confirming work out of schedule, and a set of
 * responsible users. Both named constructors go through init, which sets the hourly rate to zero,
 * sets the comment to an empty string, and stores the code and schedule type. Most setters bracket
 * their change with updating() and update(). Permission checks delegate to the inherited allowed
 * and allowedWhereResponsible methods.
 */
package resto.front;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.utils.DayTime;

@ObsoleteFields( {
        "hoursPaid" })
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Role extends SimplePermissionOwner implements SubjectOfResponsibility {

    // Maps a role to its code. It can be passed to Guava collection transforms to turn roles into
    // codes.
    public static final Function<Role, String> FUNCTION_CODE = new Function<Role, String>() {
        @Override
        public String apply(Role role) {
            return role.getCode();
        }
    };

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;

    // Starts at zero, like steadySalary and advance, both in the initialiser and in the
    // persistence default.
    @DefaultNumber(0)
    @Updatable
    private BigDecimal paymentPerHour = new BigDecimal(0);

    @DefaultNumber(0)
    @Updatable
    private BigDecimal steadySalary = new BigDecimal(0);

    @DefaultNumber(0)
    @Updatable
    @org.jetbrains.annotations.NotNull
    private BigDecimal advance = new BigDecimal(0);

    @DefaultString("")
    @Updatable
    private String comment;

    @Updatable
    @DefaultNull
    private RoleScheduleType scheduleType;

    // This is a hash set, so adding a user who is already present leaves it unchanged.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<User> responsibleUsers = Sets.newHashSet();

    /**
     * Переработки в табеле посещаемости.
     */
    @DefaultNull
    @Updatable
    private DayTime attendanceOvertime = DayTime.ZERO;

    /**
     * Возможность работать по замещаемой карте.
     * 
     * По умолчанию {@code true}.
     */
    @Updatable
    @DefaultBool(true)
    private boolean canWorkBySubstitutedCard = true;

    /**
     * Требует ли роль подтверждение работы пользователя данной роли вне графика.
     */
    @Updatable
    @DefaultBool(true)
    private boolean requiresConfirmationForWorkOutOfSchedule = true;

    // Only the field initialisers run here, so code stays null even though it is marked not null.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Role() {
    }

    public Role(Guid id, String code, String name, RoleScheduleType scheduleType) {
        super(id, name);
        init(code, scheduleType);
    }

    public Role(Guid id, LocalizedMessages resourceId, String code, RoleScheduleType scheduleType) {
        super(id, resourceId);
        init(code, scheduleType);
    }

    // This runs after the superclass constructor and the field initialisers, so these values
    // replace the initialiser defaults.
    private void init(String code, RoleScheduleType scheduleType) {
        paymentPerHour = BigDecimal.ZERO;
        comment = "";
        this.scheduleType = scheduleType;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setPaymentPerHour(BigDecimal paymentPerHour) {
        updating();
        this.paymentPerHour = paymentPerHour;
        update();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    /**
     * Тип графика, по которому пользователи данной роли отрабатывают смену, если они отрабатывают не по
     * ставке. Если данная роль отрабатывает по ставке или тип не задан, возвращается
     * {@link RoleScheduleType#BYSESSION}.
     * 
     * @return тип графика отработки смены.
     */
    @Deprecated
    public RoleScheduleType getScheduleTypeButNotSteadySalary() {
        // Both null and STEADY_SALARY are reported as BYSESSION. For example, a steady-salary role
        // gets BYSESSION, while any other type that has been set is returned unchanged.
        if (scheduleType == null || scheduleType == RoleScheduleType.STEADY_SALARY) {
            return RoleScheduleType.BYSESSION;
        }
        return scheduleType;
    }

    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    // A role with a null schedule type gives false.
    public boolean isPaidBySteadySalary() {
        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

    public void setScheduleType(RoleScheduleType scheduleType) {
        updating();
        this.scheduleType = scheduleType;
        update();
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return allowed(permission);
    }

    @Override
    public boolean hasPermissionWhereResponsible(Permission permission) {
        // checkResponsiblePermission runs before allowedWhereResponsible decides the result.
        checkResponsiblePermission(permission);
        return allowedWhereResponsible(permission);
    }

    @Override
    public void addResponsibleUser(User user) {
        // The set is changed directly, without the updating()/update() bracket the setters use.
        responsibleUsers.add(user);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<User> getResponsibleUsers() {
        return responsibleUsers;
    }

    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }

    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }

    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(@org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        updating();
        this.steadySalary = steadySalary;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAdvance() {
        return advance;
    }

    public void setAdvance(@org.jetbrains.annotations.NotNull BigDecimal advance) {
        updating();
        this.advance = advance;
        update();
    }

    public boolean getCanWorkSubstitutedCard() {
        return canWorkBySubstitutedCard;
    }

    // Like the other setters, this one calls updating() before the change and update()
    // afterwards.
    public void setCanWorkSubstitutedCard(boolean canWorkBySubstitutedCard) {
        updating();
        this.canWorkBySubstitutedCard = canWorkBySubstitutedCard;
        update();
    }

    // The value starts as DayTime.ZERO, and no setter for it is defined in this class.
    public DayTime getAttendanceOvertime() {
        return attendanceOvertime;
    }
}
