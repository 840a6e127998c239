/*
 * Composite key of an attribute, built from the owning event's date, the owning event's id and the
 * attribute name, with all three fields final. When the event date changes, a new key replaces the
 * old one instead of being modified. Equality and hashing compare the date through DateUtils and
 * the other two fields through Guava Objects.
 */
package resto.event;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Идентификатор атрибута события пользователя
 */
@Embeddable
@Access(AccessType.FIELD)
public class UserEventAttributeId implements Serializable {
    /**
     * Дата события - владельца атрибута
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date date;

    /**
     * Идентификатор события - владельца атрибута
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private final Guid userEvent;

    /**
     * Наименование атрибута
     */
    private final String name;

    /**
     * Конструктор для Hibernate
     */
    @ConstructorWithoutArgs
    protected UserEventAttributeId() {
        // Only for Hibernate, which fills the fields itself. Until then the date is null despite
        // the not-null annotation on getDate, which is why getDateNullable exists.
        this.date = null;
        this.userEvent = null;
        this.name = null;
    }

    /**
     * Создает объект класса
     * 
     * @param date Дата события - владельца атрибута
     * @param userEvent Идентификатор события - владельца атрибута
     * @param name Наименование атрибута
     */
    public UserEventAttributeId(@org.jetbrains.annotations.NotNull Date date, Guid userEvent, String name) {
        // The date goes through DateUtils.copyDateNotNull, while the event id and name are kept as
        // given.
        this.date = DateUtils.copyDateNotNull(date);
        this.userEvent = userEvent;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    protected Date getDateNullable() {
        return date;
    }

    public Guid getUserEvent() {
        return userEvent;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserEventAttributeId that = (UserEventAttributeId) o;

        return DateUtils.areEqual(date, that.date)
                && Objects.equal(userEvent, that.userEvent)
                && Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the date with DateUtils.hashCode so that hashing stays in line with the
        // DateUtils.areEqual test in equals.
        return Objects.hashCode(DateUtils.hashCode(date), userEvent, name);
    }
}
