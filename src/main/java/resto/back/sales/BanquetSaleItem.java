/*
 * One dish sold in a banquet reserve, as the front reports it with the order: the sum after
 * discounts is what the banquet reserve's paid sum adds up from when it is closed. Owned by its
 * banquet reserve through the reserveId column.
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
public class BanquetSaleItem implements Serializable {

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid id;

    @Column(name = "reserveId")
    @JoinColumns(@JoinColumn(name = "reserveId", referencedColumnName = "id"))
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid reserveId;

    @NotNull
    private BigDecimal dishDiscountSum;

    @ConstructorWithoutArgs
    protected BanquetSaleItem() {
        id = null;
        reserveId = null;
        dishDiscountSum = null;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishDiscountSum() {
        return dishDiscountSum;
    }
}
