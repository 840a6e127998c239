/*
 * A discount of a delivery order: the discount card type, the card slip (number) and the sum the
 * discount removed or the increase added.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class DiscountInfo {
    @Nullable
    private final UUID discountCardTypeId;
    @Nullable
    private final String discountCardSlip;
    @Nullable
    private final BigDecimal discountOrIncreaseSum;

    public DiscountInfo(@Nullable UUID discountCardTypeId, @Nullable String discountCardSlip, @Nullable BigDecimal discountOrIncreaseSum) {
        this.discountCardTypeId = discountCardTypeId;
        this.discountCardSlip = discountCardSlip;
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    @Nullable
    public UUID getDiscountCardTypeId() {
        return discountCardTypeId;
    }

    @Nullable
    public String getDiscountCardSlip() {
        return discountCardSlip;
    }

    @Nullable
    public BigDecimal getDiscountOrIncreaseSum() {
        return discountOrIncreaseSum;
    }
}
