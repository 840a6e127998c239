/*
 * Provides BigDecimal arithmetic whose zero test and equality are tolerant and measured at a
 * chosen number of decimal places. Addition, subtraction, negation and multiplication are exact.
 * Hashing rounds to a coarser scale, so that values treated as equal at equalityScale usually land
 * in the same hash bucket.
 */
package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;

public class ApproximateBigDecimalVectorSpace implements DecimalVectorSpace<BigDecimal> {
    private final int equalityScale;
    private final int hashCodeScale;

    public ApproximateBigDecimalVectorSpace(int equalityScale, int hashCodeScale) {
        // equalityScale must be strictly greater than hashCodeScale, and both must be at least 0,
        // so that hashing never works at a finer scale than equality.
        if (equalityScale <= hashCodeScale || equalityScale < 0 || hashCodeScale < 0) {
            throw new IllegalArgumentException(String.format(
                    "Scales must be positive and hashCodeScale (%d) must be less than equalityScale (%d)",
                    hashCodeScale, equalityScale));
        }
        this.equalityScale = equalityScale;
        this.hashCodeScale = hashCodeScale;
    }

    @Override
    public BigDecimal multiply(BigDecimal multiplicand, BigDecimal multiplier) {
        return multiplicand.multiply(multiplier);
    }

    @NotNull
    @Override
    public BigDecimal createZero() {
        return BigDecimal.ZERO;
    }

    @Override
    public boolean isZero(BigDecimal value) {
        // Example with equalityScale 4: 0.00004 rounds to 0.0000 and counts as zero, while 0.00005
        // rounds half up to 0.0001 and does not.
        return value.abs().setScale(equalityScale, BigDecimal.ROUND_HALF_UP).signum() == 0;
    }

    @Override
    public BigDecimal add(BigDecimal item1, BigDecimal item2) {
        return item1.add(item2);
    }

    @Override
    public BigDecimal subtract(BigDecimal minuend, BigDecimal subtrahend) {
        return minuend.subtract(subtrahend);
    }

    @Override
    public BigDecimal negate(BigDecimal value) {
        return value.negate();
    }

    @Override
    public int computeHashCode(BigDecimal object) {
        // Example with hashCodeScale 2: 1.234 and 1.2349 both round to 1.23 and so get the same
        // hash.
        return DecimalUtils.hashCode(object.setScale(hashCodeScale, BigDecimal.ROUND_HALF_UP));
    }

    @Override
    public boolean areEqual(BigDecimal item1, BigDecimal item2) {
        return DecimalUtils.areEqual(item1, item2, equalityScale);
    }
}
