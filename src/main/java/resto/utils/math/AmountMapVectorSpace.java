/*
 * Turns AmountMap values into a DecimalVectorSpace by handing every operation to the AmountMap
 * methods. The valueSpace is used only when building the zero map, which is an empty map set up
 * over that space.
 */
package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;

public class AmountMapVectorSpace<K, V> implements DecimalVectorSpace<AmountMap<K, V>> {
    private final DecimalVectorSpace<V> valueSpace;

    /**
     * The factory uses the DECIMALS space from DecimalVectorSpace for the values, which gives maps
     * from K to BigDecimal amounts.
     */
    public static <K> AmountMapVectorSpace<K, BigDecimal> createInstance() {
        return new AmountMapVectorSpace<>(DECIMALS);
    }

    public AmountMapVectorSpace(DecimalVectorSpace<V> valueSpace) {
        this.valueSpace = valueSpace;
    }

    @Override
    public AmountMap<K, V> multiply(AmountMap<K, V> multiplicand, BigDecimal multiplier) {
        return multiplicand.multiply(multiplier);
    }

    @Override
    public int computeHashCode(AmountMap<K, V> object) {
        return object.hashCode();
    }

    @Override
    public boolean areEqual(AmountMap<K, V> o1, AmountMap<K, V> o2) {
        return o1.equals(o2);
    }

    @NotNull
    @Override
    public AmountMap<K, V> createZero() {
        // A new empty map is returned on each call, built over valueSpace so that later arithmetic
        // on it follows the value space's rules.
        return AmountMap.newInstance(valueSpace);
    }

    @Override
    public boolean isZero(AmountMap<K, V> value) {
        // Zero means a map with no entries, which matches the empty map that createZero returns.
        return value.isEmpty();
    }

    @Override
    public AmountMap<K, V> add(AmountMap<K, V> item1, AmountMap<K, V> item2) {
        return item1.addAll(item2);
    }

    @Override
    public AmountMap<K, V> subtract(AmountMap<K, V> minuend, AmountMap<K, V> subtrahend) {
        return minuend.subtractAll(subtrahend);
    }

    @Override
    public AmountMap<K, V> negate(AmountMap<K, V> value) {
        return value.negate();
    }
}
