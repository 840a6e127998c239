/*
 * Serves as the mapped base for persisted events that have a required date and an optional
 * department, and that serialize to XML. The static property constants and FUNCTION_DATE expose
 * the date for queries and for RestoEventLoader. Mutating setters call updating() before and
 * update() after a change.
 */
package resto.event;

import com.google.common.base.Function;

import java.time.LocalDate;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

@MappedSuperclass
@Access(AccessType.FIELD)
@XmlTransient
@XmlSeeAlso({OrderPaymentEvent.class, ItemSaleEvent.class})
@FrontSourceEntity
public abstract class RestoEvent extends SimpleDepartmentableEntity {
    // DATE and DEPARTMENT name the persistent fields for queries, and FUNCTION_DATE reads the
    // field directly for loaders.
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Function<RestoEvent, Date> FUNCTION_DATE = x -> x.date;

    // In XML the department is written as an ID reference; in the database it is stored through a
    // custom reference type.
    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected DepartmentEntity department;

    @Column(name = "date")
    @NotNull
    @org.jetbrains.annotations.NotNull
    @XmlElement
    private Date date;


    // Конструктор для Хибернейта
    protected RestoEvent() {
        // Only for persistence loading: the date stays null until the persistence layer fills the
        // field.
        this.date = null;
    }

    protected RestoEvent(@org.jetbrains.annotations.NotNull Date date) {
        // A fresh Guid is generated for each event built from a date alone.
        this(Guid.next(), date);
    }

    protected RestoEvent(Guid id, @org.jetbrains.annotations.NotNull Date date) {
        super(id);
        // A copy of the date is stored, so later changes to the caller's Date do not alter the
        // event.
        this.date = DateUtils.copyDateNotNull(date);
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity department) {
        // The updating and update calls bracket the assignment, so the change is reported to the
        // entity base class.
        updating();
        this.department = department;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return this.date;
    }

    @org.jetbrains.annotations.NotNull
    public LocalDate getLocalDate() {
        return DateUtils.toLocalDate(this.date);
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        // An equal date is skipped, which avoids a needless update cycle.
        if (!DateUtils.areEqual(this.date, date)) {
            updating();
            this.date = DateUtils.copyDateNotNull(date);
            update();
        }
    }

    @Override
    protected String toStringOverride() {
        // The result is the timestamp, class name and id, such as "<timestamp>
        // ItemSaleEvent@<id>".
        return String.format(
                "%s %s@%s",
                DateUtils.TIMESTAMP_FORMAT.format(date),
                getClass().getSimpleName(),
                getId()
        );
    }
}
