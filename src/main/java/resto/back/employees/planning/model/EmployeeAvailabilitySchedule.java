/*
 * Stores, for one employee, a shift schedule of Boolean values that applies from a given start
 * date, as a keyed time table item loaded through TimeTable's keyed loader. The employee is the
 * item's key and is fixed at construction. Only the schedule can be replaced, through a setter
 * wrapped in updating() and update(). A custom Hibernate type writes the schedule to its column as
 * XML.
 */
package resto.back.employees.planning.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.time.ShiftScheduleInfo;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@TableIndexes(value = {
        @TableIndex(columnNames = "dateTo", clustered = true)
})
public class EmployeeAvailabilitySchedule extends AbstractKeyedTimeTableItem<User> {

    public static final Property<User> EMPLOYEE = new Property<>("employee");

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    @javax.validation.constraints.NotNull
    @NotNull
    private final User employee;

    // The className and fieldName parameters repeat this class's name and this field's name, so
    // renaming either means changing these strings too.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EmployeeAvailabilitySchedule"),
            @Parameter(name = "fieldName", value = "shiftScheduleInfo")
    })
    @javax.validation.constraints.NotNull
    @NotNull
    private ShiftScheduleInfo<Boolean> shiftScheduleInfo;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeAvailabilitySchedule() {
        employee = null;
        shiftScheduleInfo = null;
    }

    // Only the start date goes to the base class, and nothing in this constructor sets an end
    // date.
    public EmployeeAvailabilitySchedule(@NotNull User employee, @NotNull Date dateFrom,
                                        @NotNull ShiftScheduleInfo<Boolean> shiftScheduleInfo) {
        super(dateFrom);
        this.employee = employee;
        this.shiftScheduleInfo = shiftScheduleInfo;
    }
    
    public int getItemsCount() {
        return 0;
    }

    @Override
    public User getKey() {
        return employee;
    }

    @NotNull
    public User getEmployee() {
        return employee;
    }

    @NotNull
    public ShiftScheduleInfo<Boolean> getShiftScheduleInfo() {
        return shiftScheduleInfo;
    }

    public void setShiftScheduleInfo(@NotNull ShiftScheduleInfo shiftScheduleInfo) {
        updating();
        this.shiftScheduleInfo = shiftScheduleInfo;
        update();
    }

    @Override
    protected String toStringOverride() {
        // The null checks cover an instance from the no-arg constructor, whose employee is still
        // null.
        return String.format("%s {%s[%s]: %s}", super.toStringOverride()
                , (employee == null) ? null : employee.getName()
                , (employee == null) ? null : employee.getId()
                , shiftScheduleInfo);
    }
}
