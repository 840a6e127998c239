/*
 * Pairs a payment type with the id of the matching payment type in the fiscal register.
 */
package resto.devices;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Value object embedded in an entity; two mappings are equal when both the payment type id and the
 * register id match, null matching null, and the hash uses the same two fields so equal mappings
 * work as one set or map key.
 */
@DataClassEntityField
public class PaymentTypeToRegisterIdMapping {
    private Guid paymentTypeId;
    private String registerId;

    @ConstructorWithoutArgs
    protected PaymentTypeToRegisterIdMapping() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentTypeToRegisterIdMapping that = (PaymentTypeToRegisterIdMapping) o;
        return Objects.equals(paymentTypeId, that.paymentTypeId) && Objects.equals(registerId, that.registerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paymentTypeId, registerId);
    }
}
