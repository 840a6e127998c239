/*
 * Composite identifier for OrderCustomer rows, made of order id and customer id. Its field names
 * and columns match the two @Id fields of OrderCustomer, so the persistence layer can build a key
 * from a row. Equality and hashing use both ids together.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@Embeddable
public class OrderCustomerKey implements Serializable {

    @Column(name = "orderId")
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid orderId;

    @Column(name = "customerId")
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;

    /**
     * Used by persistence; it leaves both ids null until they are filled.
     */
    @ConstructorWithoutArgs
    protected OrderCustomerKey() {
        orderId = null;
        customerId = null;
    }

    public OrderCustomerKey(@org.jetbrains.annotations.NotNull Guid orderId,
            @org.jetbrains.annotations.NotNull Guid customerId) {
        this.orderId = orderId;
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderCustomerKey that = (OrderCustomerKey) o;
        return Objects.equals(orderId, that.orderId) &&
                Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, customerId);
    }

    @Override
    public String toString() {
        // Prints the order id, then the customer id, inside braces.
        return String.format("{%s %s}", orderId, customerId);
    }
}
