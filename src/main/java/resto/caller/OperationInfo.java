/*
 * Who did an operation and when: the date and the user. Embedded twice in audited entities, as
 * their created and modified info (with column overrides). Immutable.
 */
package resto.caller;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.User;

/**
 * Value type: equality and hash use both date and user, and either may be null.
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class OperationInfo {
    @Nullable
    private Date date;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User user;

    /**
     * For Hibernate.
     */
    protected OperationInfo() {
    }

    public OperationInfo(@Nullable Date date, @Nullable User user) {
        // The Date is copied on the way in and in getDate on the way out, so no caller can change
        // the stored time through a shared Date object; null stays null.
        this.date = date == null ? null : new Date(date.getTime());
        this.user = user;
    }

    @Nullable
    public Date getDate() {
        return date == null ? null : new Date(date.getTime());
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so an instance of a subclass never equals a plain OperationInfo.
        if (o == null || getClass() != o.getClass()) return false;
        OperationInfo that = (OperationInfo) o;
        return Objects.equals(date, that.date) && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, user);
    }

    @Override
    public String toString() {
        // Formats the stored date directly rather than a copy, which is harmless since it is only
        // read.
        return String.format("OperationInfo{date=%s, user=%s}", date, user);
    }
}
