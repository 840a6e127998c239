/*
 * Decimal backed by a BigDecimal that is always kept at scale 9. Every arithmetic result goes back
 * through the constructor, so rounding to 9 places happens after each operation. Comparison and
 * equality accept any Decimal through toBigDecimal, so a value can match other Decimal
 * implementations.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalUtils;

final class BigDecimalBasedDecimal extends Decimal {
    /**
     * The first alternative removes an all-zero fraction together with its point, with group 1
     * left unmatched. The second keeps the point and the digits up to the last nonzero one, and
     * drops the zeros after it.
     */
    private static final Pattern TRIM_TRAILING_ZEROS_PATTERN = Pattern.compile("\\.0*$|(\\.\\d*?)0+$");

    @NotNull
    private final BigDecimal value;

    BigDecimalBasedDecimal(@NotNull BigDecimal value) {
        // Values are always stored with scale 9
        if(value.scale() != 9) {
            // Example: 1.2345678905 becomes 1.234567891 with HALF_UP. Values already at scale 9
            // are stored unchanged.
            value = value.setScale(9, BigDecimal.ROUND_HALF_UP);
        }
        this.value = value;
    }

    @Override
    public boolean isZero() {
        return DecimalUtils.areEqual(value, BigDecimal.ZERO);
    }

    @Override
    public Decimal negate() {
        return new BigDecimalBasedDecimal(value.negate());
    }

    @Override
    protected BigInteger unscaledValueBigInt() {
        return value.unscaledValue();
    }

    @Override
    public int signum() {
        return value.signum();
    }

    @Override
    public Decimal add(Decimal addition) {
        return new BigDecimalBasedDecimal(value.add(addition.toBigDecimal()));
    }

    @Override
    public Decimal subtract(Decimal sub) {
        return new BigDecimalBasedDecimal(value.subtract(sub.toBigDecimal()));
    }

    @Override
    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public int compareTo(@NotNull Decimal o) {
        return value.compareTo(o.toBigDecimal());
    }

    @Override
    public int hashCode() {
        // Because the scale is fixed, equal values have the same unscaled digits; for example 1.5
        // is stored with unscaled value 1500000000.
        return computeHashCode(unscaledValueBigInt().longValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Decimal)) {
            return false;
        } else {
            Decimal anotherDecimal = (Decimal) obj;
            return DecimalUtils.areEqual(value, anotherDecimal.toBigDecimal());
        }
    }

    @Override
    public String toString() {
        // The stored value has a fixed scale, so trailing zeros after the point are dropped
        String strValue = TRIM_TRAILING_ZEROS_PATTERN.matcher(value.toPlainString()).replaceFirst("$1");
        return strValue;
    }
}
