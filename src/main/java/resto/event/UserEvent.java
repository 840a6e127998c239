/*
 * Models a user event of a given type at a date, owning a set of named attributes that use the
 * event's date and id as their key. Values come in through setAttribute, which checks the value
 * type with UserEventAttribute.getPropertyByType and then adds, updates or removes the matching
 * attribute. Every date change goes through fixAttributeDates, so the event and all its attributes
 * always carry the same rounded date, which is part of each attribute's key. On save the event
 * persists its attributes itself, and validate reports any attribute name that occurs more than
 * once in the set.
 */
package resto.event;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.classic.Lifecycle;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntityWithItems;
import resto.db.FrontSourceEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Событие пользователя
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = { "date", "id" }, clustered = true)
})
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@FrontSourceEntity(override="date ? HibernateUtil.roundDateStrict(getDate())")
public class UserEvent extends RestoEvent implements Lifecycle, Serializable, CachedEntityWithItems, Validatable {
    // Property handle for the eventType field, assigned in the static block below; the string
    // given there must equal the field name.
    public static final ComparableProperty<String> EVENT_TYPE;

    public static final int MAX_EVENT_TYPE_LENGTH = 255;

    /**
     * Тип события
     */
    @Column(length = MAX_EVENT_TYPE_LENGTH)
    private String eventType;

    /**
     * Атрибуты события
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumns({
            // Attributes are joined on both date and event id, and these columns are neither
            // inserted nor updated from this side, so attribute rows are written by the explicit
            // persist in onSave.
            @JoinColumn(name = "date", referencedColumnName = "date", insertable = false, updatable = false),
            @JoinColumn(name = "event_id", referencedColumnName = "id", insertable = false, updatable = false) })
    @org.hibernate.annotations.Cascade({CascadeType.DELETE_ORPHAN, CascadeType.MERGE})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<UserEventAttribute> attributes = new HashSet<UserEventAttribute>();

    // Для класса используется @Access(FIELD).
    // Следует переопределить @Access у конкретных методов либо в конкретных @Embeddable,
    // которые могут использоваться здесь.
    static {
        EVENT_TYPE = new ComparableProperty<>("eventType");
    }

    protected UserEvent() {
    }

    // The date is rounded with HibernateUtil.roundDateStrict before it reaches the parent. An
    // eventType longer than MAX_EVENT_TYPE_LENGTH, the same limit as the column, fails here; for
    // example, a 256-character type throws instead of failing at insert.
    public UserEvent(String eventType, Date date) {
        super(HibernateUtil.roundDateStrict(date));
        if (eventType.length() > MAX_EVENT_TYPE_LENGTH) {
            throw Exceptions.illegalArgument("Illegal length of eventType: %s", eventType);
        }
        this.eventType = eventType;
    }

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(attributes);
    }

    @Override
    public void setDate(@org.jetbrains.annotations.NotNull Date newDate) {
        super.setDate(newDate);
        // Attribute keys contain the event date, so every attribute must follow a date change;
        // without this they would still carry the old date.
        fixAttributeDates();
    }

    public void fixAttributeDates() {
        final Date safeDate;
        {
            final Date date = getDate();
            safeDate = HibernateUtil.roundDateStrict(date);
        }
        // Calls the parent setter directly instead of the override, so this method does not
        // recurse back into itself through setDate.
        super.setDate(safeDate);
        for (UserEventAttribute attribute : attributes) {
            attribute.setDate(safeDate);
        }
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Задает значение указанного атрибута события.
     * Значение, как правило, является либо
     *  a) строкой;
     *  b) датой;
     *  c) уникальным идентификатором объекта;
     *  d) числом;
     *  e) пустым значением, что означает, что значение удаляется.
     * 
     * Значение неподдерживаемого типа молча игнорируется: атрибут при этом не изменяется.
     * 
     * @param name - наименование атрибута
     * @param value - значение атрибута
     */
    public void setAttribute(String name, @Nullable Object value) {
        // An AuthData value is stored as its user, so the attribute's column and type come from
        // the class that getUser returns.
        if (value instanceof AuthData) {
            value = ((AuthData)value).getUser();
        }
        if (value != null) {
            // getPropertyByType throws for unsupported classes. Returning from the catch happens
            // before the set is touched, so an unsupported value neither adds, changes nor removes
            // an attribute.
            try {
                UserEventAttribute.getPropertyByType(value.getClass());
            } catch (Exception ignored) { 
                // Неизвестный тип 
                return; 
            }
        }
        UserEventAttribute attribute = getAttribute(name);

        // A null value for an absent name does nothing. A null value for an existing name removes
        // that attribute, and the orphan-delete cascade on the set then removes its row.
        if (attribute == null) {
            if (value != null) {
                attribute = new UserEventAttribute(this, name, value);
                attributes.add(attribute);
            }
        } else {
            if (value != null) {
                attribute.setValue(value);
            } else {    // удаляем значение
                attributes.remove(attribute);
            }
        }
    }

    @Nullable
    public UserEventAttribute getAttribute(String name) {
        // Linear scan that returns the first name match. If addAttributes put in two attributes
        // with the same name, which one comes back depends on the set's iteration order.
        for (UserEventAttribute attribute : attributes) {
            if (name.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    @org.jetbrains.annotations.NotNull
    public Set<UserEventAttribute> getAttributes() {
        // Read-only view; changes must go through setAttribute, addAttributes or clearAttributes.
        return Collections.unmodifiableSet(attributes);
    }

    public void addAttributes(Collection<UserEventAttribute> attr) {
        // Adds without checking names, so a duplicate name enters the set whenever the values
        // differ; validate reports that case.
        attributes.addAll(attr);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public boolean hasAttribute(String name) {
        for (UserEventAttribute attribute : attributes) {
            if (name.equals(attribute.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEqualTo(UserEvent event) {
        // Compares the type, the dates through DateUtils.areEqual and the full attribute sets,
        // which in turn compare each attribute's key, type name and value columns.
        return eventType.equals(event.eventType) && DateUtils.areEqual(getDate(), event.getDate())
                && attributes.equals(event.attributes);
    }

    // ****************************************************************************
    //   Поддержка Hibernate
    // ****************************************************************************

    @Override
    public boolean onSave(Session s) throws CallbackException {
        // Each attribute is persisted explicitly because the cascade on the set covers only orphan
        // deletion and merge. Returning false, here and in the other callbacks, lets Hibernate
        // carry on with the operation instead of vetoing it.
        for (UserEventAttribute attribute : attributes) {
            s.persist(attribute);
        }
        return false;
    }

    @Override
    public boolean onUpdate(Session s) throws CallbackException {
        return false;
    }

    @Override
    public boolean onDelete(Session s) throws CallbackException {
        return false;
    }

    @Override
    public void onLoad(Session s, Serializable id) {
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Groups attributes by name. For example, two attributes named "order" with values 1 and 2
        // are distinct set members, so that group has size 2 and one error listing both is added.
        ImmutableListMultimap<String, UserEventAttribute> index = Multimaps.index(attributes,
                UserEventAttribute.FUNCTION_NAME);

        for (Map.Entry<String, Collection<UserEventAttribute>> entry : index.asMap().entrySet()) {
            Collection<UserEventAttribute> attrValues = entry.getValue();

            if (attrValues.size() > 1) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.OneAttributeIsSpecifiedMultipleTimes)
                        + Joiner.on(", ").join(attrValues));
            }
        }
    }

    @Override
    protected String toStringOverride() {
        // Adds the attribute list to the parent's text, with each attribute printed through its
        // own toString.
        return String.format("%s, attrs: %s", super.toStringOverride(), attributes);
    }
}
