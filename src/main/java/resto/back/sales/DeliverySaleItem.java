/*
 * One dish sold in a delivery order, as the front reports it with the order: the sum after
 * discounts is what the delivery order's paid sum adds up from when it is closed. Owned by its
 * delivery order through the deliveryId column.
 */
package resto.back.sales;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@Entity
@Access(AccessType.FIELD)
public class DeliverySaleItem implements Serializable {

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid id;

    @Column(name = "deliveryId")
    @JoinColumns(@JoinColumn(name = "deliveryId", referencedColumnName = "id"))
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid deliveryId;

    @NotNull
    private BigDecimal dishDiscountSum;

    @ConstructorWithoutArgs
    protected DeliverySaleItem() {
        id = null;
        deliveryId = null;
        dishDiscountSum = null;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishDiscountSum() {
        return dishDiscountSum;
    }
}
