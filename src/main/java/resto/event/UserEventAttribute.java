/*
 * Stores one named value of a user event, keyed by the owning event's date, its id and the
 * attribute name. A value of a supported class is mapped by getPropertyByType to one of four value
 * columns, converted by convertValue, and written through reflection into the field that the
 * property names. Booleans and numbers share the numeric column, entities are stored as their id,
 * and getValue reads the columns back in a fixed order. Equality and hashing cover the key, the
 * type name and all value columns, which is what lets UserEvent keep its attributes in a set.
 */
package resto.event;

import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.metadata.ClassResolver;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.reflect.ReflectionUtil;

/**
 * Атрибут события пользователя
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({})
@Sparse
@FrontSourceEntity(override="date ? HibernateUtil.roundDateStrict(UserEvent#getDate())")
public class UserEventAttribute {
    public static final Property<Guid> ATTRIBUTE_EVENT_ID;
    public static final Property<String> ATTRIBUTE_NAME;
    public static final ComparableProperty<BigDecimal> VALUE_NUMBER;
    public static final ComparableProperty<String> VALUE_STRING;
    public static final ComparableProperty<Date> VALUE_DATE;
    public static final Property<Guid> VALUE_GUID;
    public static final Function<UserEventAttribute, String> FUNCTION_NAME;

    // Для класса используется @Access(FIELD).
    // Следует переопределить @Access у конкретных методов либо в конкретных @Embeddable,
    // которые могут использоваться здесь.
    static {
        ATTRIBUTE_EVENT_ID = new Property<>("id.userEvent");
        ATTRIBUTE_NAME = new Property<>("id.name");
        // doSetValue uses these property names as field names for reflection, so each value
        // property string must equal its field name exactly.
        VALUE_NUMBER = new ComparableProperty<>("valueNumber");
        VALUE_STRING = new ComparableProperty<>("valueString");
        VALUE_DATE = new ComparableProperty<>("valueDate");
        VALUE_GUID = new Property<>("valueGuid");

        // Extracts the attribute name; UserEvent.validate uses it to group attributes by name.
        FUNCTION_NAME = new Function<UserEventAttribute, String>() {
            @Override
            public String apply(UserEventAttribute attribute) {
                return attribute.id.getName();
            }
        };
    }

    /**
     * Идентификатор атрибута
     */
    @EmbeddedId
    @AttributeOverrides({
            // Maps the embedded key onto the date, event_id and name columns, the same columns
            // that UserEvent joins on.
            @AttributeOverride(name = "date", column = @Column(name = "date")),
            @AttributeOverride(name = "userEvent", column = @Column(name = "event_id")),
            @AttributeOverride(name = "name", column = @Column(name = "name")) })
    private UserEventAttributeId id;

    /**
     * Тип атрибута
     */
    private String type;

    /**
     * Числовое значение атрибута
     */
    private BigDecimal valueNumber;

    /**
     * Текстовое значение атрибута
     */
    @Type(type = "text")
    private String valueString;

    /**
     * Дата, время значения атрибута
     */
    private Date valueDate;

    /**
     * Идентификатор сущности, используемой как значение атрибута
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid valueGuid;

    /**
     * Конструктор для Hibernate
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected UserEventAttribute() {
    }

    /**
     * @param userEvent - событие
     * 
     * @param name Наименование атрибута
     * @param value Значение атрибута
     */
    public UserEventAttribute(UserEvent userEvent, String name, Object value) {
        // The key takes the event's date and id as they are at this moment; later event date
        // changes reach the attribute through setDate. The type field records the resolver's name
        // for the value's runtime class.
        id = new UserEventAttributeId(userEvent.getDate(), userEvent.getId(), name);
        type = RestoServiceLocator.get(ClassResolver.class).getName(value.getClass());
        doSetValue(value);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return id.getDate();
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        // The key's fields are final, so a new key is built. getDateNullable is used because a key
        // made by the no-arg constructor has a null date; the equals test then fails and the key
        // is rebuilt.
        if (!date.equals(id.getDateNullable())) {
            id = new UserEventAttributeId(date, id.getUserEvent(), id.getName());
        }
    }

    /**
     * Возвращает значение атрибута.
     * 
     * @return Значение атрибута
     */
    public Object getValue() {
        // getValueBoolean never returns null, so it comes last. Because getValueNumber comes
        // before it, a stored Boolean reads back as BigDecimal 1 or 0 rather than as a Boolean.
        return CollectionsUtil.firstNotNull(getValueString(), getValueNumber(), getValueDate(), getValueGuid(),
                getValueBoolean());
    }

    public void setValue(Object value) {
        type = RestoServiceLocator.get(ClassResolver.class).getName(value.getClass());
        valueNumber = null;
        valueString = null;
        valueDate = null;
        valueGuid = null;
        doSetValue(value);
    }

    private void doSetValue(Object value) {
        // Picks the target field from the runtime class. For example, Integer 7 selects
        // valueNumber, and convertValue turns it into BigDecimal 7 through its string form.
        final Property<?> property = getPropertyByType(value.getClass());
        ReflectionUtil.setFieldByReflection(this, property.getName(), convertValue(value));
    }

    public static Object convertValue(Object value) {
        if (value instanceof String || value instanceof Date || value instanceof Guid) {
            return value;
        } else if (value instanceof Number) {
            // The decimal is built from the string form, for example "0.1" for a Double 0.1, not
            // from the binary double value.
            return DecimalUtils.newBigDecimal(value.toString());
        } else if (value instanceof CachedEntity) {
            return ((CachedEntity) value).getId();
        } else if (value instanceof Boolean) {
            // true becomes 1 and false becomes 0, matching setValueBoolean and the non-zero test
            // in getValueBoolean.
            return ((boolean)value) ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            throw Exceptions.illegalArgument("Unsupported field type: %s", value.getClass());
        }
    }

    public static Property<?> getPropertyByType(Class type) {
        // String and Boolean match only by exact class, while Date, Number, Guid and CachedEntity
        // also accept subclasses. Any other class throws, which UserEvent.setAttribute relies on
        // to skip unsupported values.
        if (type == String.class) {
            return VALUE_STRING;
        } else if (type == Boolean.class) {
            return VALUE_NUMBER;
        } else if (Date.class.isAssignableFrom(type)) {
            return VALUE_DATE;
        } else if (Number.class.isAssignableFrom(type)) {
            return VALUE_NUMBER;
        } else if (Guid.class.isAssignableFrom(type) || CachedEntity.class.isAssignableFrom(type)) {
            return VALUE_GUID;
        } else {
            throw Exceptions.illegalArgument("Unsupported field type: %s", type);
        }
    }

    public String getName() {
        return id.getName();
    }

    public String getType() {
        return type;
    }

    public BigDecimal getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(BigDecimal valueNumber) {
        this.valueNumber = valueNumber;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public Boolean getValueBoolean() {
        // Any non-zero number counts as true, and a missing number counts as false, so the result
        // is never null.
        return valueNumber != null && valueNumber.signum() != 0;
    }

    public void setValueBoolean(Boolean valueBoolean) {
        this.valueNumber = valueBoolean ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = DateUtils.copyDate(valueDate);
    }

    public Guid getValueGuid() {
        return valueGuid;
    }

    public void setValueGuid(Guid valueGuid) {
        this.valueGuid = valueGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserEventAttribute that = (UserEventAttribute) o;

        // Numbers are compared through DecimalUtils instead of BigDecimal.equals, and hashCode
        // uses the matching DecimalUtils.hashCode, so the two stay consistent for the set in
        // UserEvent.
        return Objects.equal(id, that.id)
                && Objects.equal(type, that.type)
                && DecimalUtils.areEqual(valueNumber, that.valueNumber)
                && Objects.equal(valueDate, that.valueDate)
                && Objects.equal(valueGuid, that.valueGuid)
                && Objects.equal(valueString, that.valueString);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, type, DecimalUtils.hashCode(valueNumber), valueString, valueDate, valueGuid);
    }

    @Override
    public String toString() {
        // Shows the first non-null value in the order string, guid, number, date. A number loses
        // its trailing zeros, so 2.500 prints as 2.5.
        Object value = valueString;

        if (value == null) {
            value = valueGuid;
        }
        if (value == null) {
            value = valueNumber != null ? valueNumber.stripTrailingZeros() : valueNumber;
        }
        if (value == null) {
            value = DateUtils.TIMESTAMP_FORMAT.format(valueDate);
        }

        return String.format("%s = %s", id.getName(), value);
    }
}
