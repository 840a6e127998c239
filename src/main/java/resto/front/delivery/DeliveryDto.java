/*
 * A delivery with the sum prepaid for its order, for reports on deliveries.
 */
package resto.front.delivery;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DeliveryDto {

    @NotNull
    private final Delivery delivery;

    @NotNull
    private BigDecimal prepaySum = BigDecimal.ZERO;

    @ConstructorWithoutArgs
    protected DeliveryDto() {
        // A final field must be assigned in every constructor, so this one sets it to null;
        // getDelivery then returns null on an instance made this way.
        delivery = null;
    }

    public DeliveryDto(@NotNull Delivery delivery) {
        this.delivery = delivery;
    }

    @NotNull
    public Delivery getDelivery() {
        return delivery;
    }

    @NotNull
    public BigDecimal getPrepaySum() {
        return prepaySum;
    }

    /**
     * Replaces the sum; no null check is made here.
     */
    public void setPrepaySum(@NotNull BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }
}
