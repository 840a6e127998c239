/*
 * Immutable embedded value that pairs a removal type with an optional free-text comment of up to
 * 1000 characters. Both fields are final and set once, by the public constructor. Equality and
 * hashing use both fields, so two instances with the same type and comment are interchangeable.
 */
package resto.delivery.order;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.front.order.RemovalType;

@Embeddable
@DataClassEntityField
@Access(AccessType.FIELD)
public class DeletionMethod {
    @Column(length = 1000)
    private final String comment;

    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final RemovalType removalType;

    /**
     * Protected no-argument form for the persistence framework; both fields stay null until the
     * framework fills them.
     */
    protected DeletionMethod() {
        this.removalType = null;
        this.comment = null;
    }

    public DeletionMethod(String comment, @org.jetbrains.annotations.NotNull RemovalType removalType) {
        this.comment = comment;
        this.removalType = removalType;
    }

    public String getComment() {
        return comment;
    }

    @org.jetbrains.annotations.NotNull
    public RemovalType getRemovalType() {
        return this.removalType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.removalType, this.comment);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; instances of subclasses
        // pass this check.
        if (!(obj instanceof DeletionMethod)) {
            return false;
        }
        final DeletionMethod deletionMethod = (DeletionMethod) obj;
        // Objects.equal counts two null comments as equal, so two instances with the same removal
        // type and no comment compare true.
        return Objects.equal(this.removalType, deletionMethod.getRemovalType()) && Objects.equal(this.comment, deletionMethod.getComment());
    }
}
