/*
 * The customer's id in the loyalty cloud service. Embedded in the customer, so queries reach it
 * as iikoBizInfo.iikoNetId.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Field access means Hibernate maps the field directly, not through the getter.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CustomerIikoNetInfo {

    /**
     * Stored through the GuidType Hibernate type named here.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid iikoNetId;

    @ConstructorWithoutArgs
    protected CustomerIikoNetInfo() {
    }

    public CustomerIikoNetInfo(@NotNull Guid iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    public Guid getIikoNetId() {
        return iikoNetId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to another object of this type when the ids match; Objects.equals makes the
        // comparison null-tolerant, so two instances with null ids are equal.
        return this == o || o instanceof CustomerIikoNetInfo && Objects.equals(iikoNetId, ((CustomerIikoNetInfo) o).iikoNetId);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, consistent with equals; a null id hashes to 0.
        return Objects.hashCode(iikoNetId);
    }
}
