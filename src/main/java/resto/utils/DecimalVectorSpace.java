/*
 * Adds scalar multiplication by BigDecimal on top of an additive group and a hashing strategy, so
 * generic code can sum, negate, scale and key values of type T. DECIMALS treats BigDecimal itself
 * as such a space, with plain BigDecimal arithmetic.
 */
package resto.utils;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.collect.ObjectHashingStrategy;

public interface DecimalVectorSpace<T> extends ObjectHashingStrategy<T>, AdditiveGroup<T> {
    
    public static final DecimalVectorSpace<BigDecimal> DECIMALS = new DecimalVectorSpace<BigDecimal>() {
        
        @Override
        public @NotNull BigDecimal createZero() {
            return BigDecimal.ZERO;
        }
        
        @Override
        public boolean isZero(final BigDecimal value) {
            // Uses signum rather than equals with ZERO, so zero at any scale, such as 0.00, counts
            // as zero.
            return value.signum() == 0;
        }
        
        @Override
        public int computeHashCode(final BigDecimal object) {
            // Hashing and equality are both delegated to DecimalUtils; any change must keep values
            // that compare equal hashing alike.
            return DecimalUtils.hashCode(object);
        }
        
        @Override
        public boolean areEqual(final BigDecimal item1, final BigDecimal item2) {
            return DecimalUtils.areEqual(item1, item2);
        }
        
        @Override
        public BigDecimal add(final BigDecimal item1, final BigDecimal item2) {
            return item1.add(item2);
        }
        
        @Override
        public BigDecimal subtract(final BigDecimal minuend, final BigDecimal subtrahend) {
            return minuend.subtract(subtrahend);
        }
        
        @Override
        public BigDecimal negate(final BigDecimal value) {
            return value.negate();
        }
        
        @Override
        public BigDecimal multiply(final BigDecimal multiplicand, final BigDecimal multiplier) {
            return multiplicand.multiply(multiplier);
        }
        
    };
    
    /**
     * Multiplies vector by scalar.
     * 
     * @param multiplicand vector
     * @param multiplier scalar value as an multiplier
     * @return product
     */
    T multiply(T multiplicand, BigDecimal multiplier);
    
}
