/*
 * The identity of a cash session kept inside events, transactions and documents: the front group,
 * the session id and the session number. Embedded, so queries reach its parts as session.id,
 * session.group and session.number. Two values are equal when all three parts are.
 */
package resto.front;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CafeSessionProperties implements ICafeSession {

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Group group;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    /** Nullable column: events without a cash session (a penalty or bonus) store no session at all. */
    @Column(nullable = true)
    private int number;

    @ConstructorWithoutArgs
    protected CafeSessionProperties() {
    }

    public CafeSessionProperties(@NotNull ICafeSession session) {
        this(session.getGroup(), session.getId(), session.getNumber());
    }

    public CafeSessionProperties(@Nullable Group group, Guid id) {
        this(group, id, 0);
    }

    public CafeSessionProperties(@Nullable Group group, Guid id, int number) {
        this.group = group;
        this.id = id;
        this.number = number;
    }

    @Override
    @Nullable
    public Group getGroup() {
        return group;
    }

    @Override
    public Guid getId() {
        return id;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CafeSessionProperties)) {
            return false;
        }
        CafeSessionProperties that = (CafeSessionProperties) o;
        return number == that.number && Objects.equal(group, that.group) && Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(group, id, number);
    }

    @Override
    public String toString() {
        return "CafeSession{" + id + " #" + number + "}";
    }
}
