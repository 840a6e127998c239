/*
 * Represents an order discount as a type-2 record whose body is the discount sum printed with its
 * sign flipped.
 */
package resto.transfer.th;

import java.math.BigDecimal;
import java.util.Formatter;

import org.jetbrains.annotations.NotNull;

class Discount extends Record {
    private BigDecimal discountSum;

    Discount(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @Override
    byte getRecordTypeCode() {
        return 2;
    }

    @Override
    @NotNull
    String formatRecordBody(final Formatter formatter) {
        // The stored sum is negated before printing, so a discount of 15.00 appears as -15.00,
        // right-aligned in 12 characters with two decimals.
        final String sum = formatter.format("%12.2f", getDiscountSum().negate()).toString();
        return sum;
    }

    /**
     * Returns the discount sum.
     */
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }
}
