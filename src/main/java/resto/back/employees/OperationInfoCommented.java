/*
 * An operation stamp with a comment: when and by whom an operation (such as cancelling a penalty)
 * was made, and the user's comment to it. Embedded in the entities that keep such stamps.
 */
package resto.back.employees;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.User;
import resto.utils.DateUtils;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class OperationInfoCommented {

    @Nullable
    private Date date;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User user;

    @Nullable
    private String comment;

    @ConstructorWithoutArgs
    protected OperationInfoCommented() {
    }

    public OperationInfoCommented(@Nullable Date date, @Nullable User user, @Nullable String comment) {
        this.date = DateUtils.copyDate(date);
        this.user = user;
        this.comment = comment;
    }

    public OperationInfoCommented(@NotNull OperationInfo operationInfo, @Nullable String comment) {
        this(operationInfo.getDate(), operationInfo.getUser(), comment);
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "OperationInfoCommented{date=" + date + ", user=" + user + ", comment=" + comment + '}';
    }
}
