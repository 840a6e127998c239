/*
 * Persists one employee's availability over a dateFrom..dateTo span as a cached entity. It also
 * holds a status and the operation records for creation, approval, deletion and the last change.
 * The public constructor takes the creation record from the current terminal session and reuses it
 * as the approval, so a new entry always starts APPROVED. Every later change, through a setter or
 * updateStatusWithOperationInfo, runs updating() before the field change and update() after it.
 * Cache loading goes through the nested loader, which is keyed on the end date.
 */
package resto.back.employees.planning.model;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

@SuppressWarnings("JpaAttributeTypeInspection")
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = EmployeeAvailabilityEntry.DateToLoader.class)
@Inheritance
public class EmployeeAvailabilityEntry extends CachedEntity {
    
    /**
     * Registered through RootCachedEntity; it gives the base loader the DATE_TO property with its
     * matching FUNCTION_DATE_TO accessor, so loading is tied to the end date, not the start.
     */
    public static class DateToLoader extends TimestampedEntityLoader<EmployeeAvailabilityEntry> {
        public DateToLoader() {
            super(EmployeeAvailabilityEntry.class, DATE_TO, FUNCTION_DATE_TO, false, false);
        }
    }
    
    /**
     * The strings equal the field names declared below, so keep them in step when a field is
     * renamed.
     */
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    public static final Property<User> EMPLOYEE = new Property<>("employee");

    /**
     * These read the fields directly, not through the getters, so on an unpopulated no-arg
     * instance they return null.
     */
    public static final Function<EmployeeAvailabilityEntry, Date> FUNCTION_DATE_FROM = item -> item.dateFrom;
    public static final Function<EmployeeAvailabilityEntry, Date> FUNCTION_DATE_TO = item -> item.dateTo;
    public static final Function<EmployeeAvailabilityEntry, User> FUNCTION_EMPLOYEE = item -> item.employee;

    @Column(name = "dateFrom")
    @javax.validation.constraints.NotNull
    @NotNull
    private Date dateFrom;

    @Column(name = "dateTo")
    @javax.validation.constraints.NotNull
    @NotNull
    private Date dateTo;

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    @javax.validation.constraints.NotNull
    @NotNull
    private User employee;

    private boolean available;

    @javax.validation.constraints.NotNull
    @NotNull
    private EmployeeAvailabilityEntryStatus status;

    /**
     * The public constructor seeds this from the creation time, and setPriority can overwrite it
     * with any value.
     */
    private long priority;

    @Embedded
    @javax.validation.constraints.NotNull
    @NotNull
    private OperationInfo createdInfo;

    @Embedded
    @Nullable
    private OperationInfo approvedInfo;

    @Embedded
    @Nullable
    private OperationInfo deletedInfo;

    @Embedded
    @Nullable
    private OperationInfo modifiedInfo;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeAvailabilityEntry() {
        dateFrom = null;
        dateTo = null;
        employee = null;
        status = null;
        createdInfo = null;
    }

    /**
     * The two dates are not compared, so a dateFrom later than dateTo is accepted as given.
     */
    public EmployeeAvailabilityEntry(@NotNull Guid id, @NotNull Date dateFrom, @NotNull Date dateTo, @NotNull User employee, boolean available) {
        super(id);
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.employee = employee;
        this.available = available;

        //always created as approved
        this.status = EmployeeAvailabilityEntryStatus.APPROVED;
        // getDate() is called on this result next, so a null OperationInfo from the session makes
        // construction throw NullPointerException; approvedInfo then shares the same object.
        this.createdInfo = TerminalSessionImpl.getOperationInfo();
        this.approvedInfo = this.createdInfo;
        // Example: a creation date 5000 ms after the epoch gives priority 5000.
        this.priority = this.createdInfo.getDate().getTime();
    }

    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    /**
     * Every setter here follows the same order: updating(), assignment, update(). Keep that order
     * when adding setters.
     */
    public void setDateFrom(@NotNull Date dateFrom) {
        updating();
        this.dateFrom = DateUtils.copyDate(dateFrom);
        update();
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@NotNull Date dateTo) {
        updating();
        this.dateTo = DateUtils.copyDate(dateTo);
        update();
    }

    @NotNull
    public User getEmployee() {
        return employee;
    }

    public void setEmployee(@NotNull User employee) {
        updating();
        this.employee = employee;
        update();
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        updating();
        this.available = available;
        update();
    }

    @NotNull
    public EmployeeAvailabilityEntryStatus getStatus() {
        return status;
    }

    /**
     * Changes only the status and leaves every OperationInfo record untouched;
     * updateStatusWithOperationInfo is the path that also records the operation.
     */
    public void setStatus(@NotNull EmployeeAvailabilityEntryStatus status) {
        updating();
        this.status = status;
        update();
    }

    public long getPriority() {
        return priority;
    }

    /**
     * Установить приоритет.
     */
    public void setPriority(long priority) {
        updating();
        this.priority = priority;
        update();
    }

    /**
     * Every case sets modifiedInfo, APPROVED also sets approvedInfo, and DELETED also sets
     * deletedInfo. No case clears a record, so going back to NEW keeps any earlier approvedInfo
     * and deletedInfo.
     */
    public void updateStatusWithOperationInfo(@NotNull EmployeeAvailabilityEntryStatus newStatus,
                                              @NotNull OperationInfo operationInfo) {
        updating();
        status = newStatus;
        switch (newStatus) {
            case NEW:
                modifiedInfo = operationInfo;
                break;
            case APPROVED:
                approvedInfo = operationInfo;
                modifiedInfo = operationInfo;
                break;
            case DELETED:
                deletedInfo = operationInfo;
                modifiedInfo = operationInfo;
                break;
            // Reached for any constant not listed above, after status has already been assigned.
            default:
                throw new EnumConstantNotPresentException(EmployeeAvailabilityEntryStatus.class, newStatus.name());
        }
        update();
    }

    @NotNull
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    /**
     * Replaces only the creation record; approvedInfo and priority, which the constructor derived
     * from it, keep their values.
     */
    public void setCreatedInfo(@NotNull OperationInfo createdInfo) {
        updating();
        this.createdInfo = createdInfo;
        update();
    }

    @Nullable
    public OperationInfo getApprovedInfo() {
        return approvedInfo;
    }

    public void setApprovedInfo(@Nullable OperationInfo approvedInfo) {
        updating();
        this.approvedInfo = approvedInfo;
        update();
    }

    @Nullable
    public OperationInfo getDeletedInfo() {
        return deletedInfo;
    }

    public void setDeletedInfo(@Nullable OperationInfo deletedInfo) {
        updating();
        this.deletedInfo = deletedInfo;
        update();
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    /**
     * Example output: "<base> {from..to, available=true, employee=<user>}", with the dates in
     * Date.toString form.
     */
    @Override
    protected String toStringOverride() {
        return String.format("%s {%s..%s, available=%s, employee=%s}", super.toStringOverride()
                , dateFrom, dateTo, available, employee);
    }
}
