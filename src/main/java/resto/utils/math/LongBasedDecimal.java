/*
 * Fixed-point decimal held as a single long of unscaled units with an implied scale of 9, as
 * toBigDecimal shows. Arithmetic stays on longs while the result fits. On overflow it switches to
 * a BigInteger-backed value built by DecimalBuilder.fromUnscaled. Comparison and equality take a
 * direct long path only when both sides are LongBasedDecimal, and otherwise go through BigDecimal.
 */
package resto.utils.math;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalUtils;

final class LongBasedDecimal extends Decimal {

    /**
     * The represented number is this value times 10^-9, so 1500000000 means 1.5.
     */
    private final long unscaledValue;

    /* pp */ LongBasedDecimal(long unscaledValue) {
        this.unscaledValue = unscaledValue;
    }

    @Override
    public boolean isZero() {
        return unscaledValue == 0;
    }

    @Override
    public int signum() {
        return Long.signum(unscaledValue);
    }

    @Override
    protected BigInteger unscaledValueBigInt() {
        return BigInteger.valueOf(unscaledValue);
    }

    @Override
    public Decimal negate() {
        return new LongBasedDecimal(-unscaledValue);
    }

    @Override
    public Decimal add(Decimal addition) {

        if (addition instanceof LongBasedDecimal) {

            long summ = unscaledValue + ((LongBasedDecimal) addition).unscaledValue;
            int signum = signum();

            // Overflow is only possible when both operands are nonzero with the same sign and the
            // wrapped sum has the opposite sign, e.g. Long.MAX_VALUE + 1 wraps negative. Every
            // other case keeps the long result, and a zero sum reuses the shared ZERO.
            if (addition.signum() == 0
                    || signum == 0
                    || signum != addition.signum()
                    || signum == Long.signum(summ))
                return Long.signum(summ) == 0 ? ZERO : new LongBasedDecimal(summ);
        }

        // Reached on overflow or when the other operand is not long-based, so the exact sum is
        // rebuilt from BigIntegers.
        return DecimalBuilder.fromUnscaled(unscaledValueBigInt().add(addition.unscaledValueBigInt()));
    }

    @Override
    public Decimal subtract(Decimal sub) {

        if (sub instanceof LongBasedDecimal) {

            long diff = unscaledValue - ((LongBasedDecimal) sub).unscaledValue;
            int signum = signum();

            // For subtraction the danger is operands of opposite sign: Long.MIN_VALUE - 1 wraps
            // positive. The long result is therefore kept unless the signs differ and the
            // difference's sign no longer matches this value's.
            if (sub.signum() == 0
                    || signum == 0
                    || signum == sub.signum()
                    || signum == Long.signum(diff))
                return Long.signum(diff) == 0 ? ZERO : new LongBasedDecimal(diff);
        }

        return DecimalBuilder.fromUnscaled(unscaledValueBigInt().subtract(sub.unscaledValueBigInt()));
    }

    @Override
    public BigDecimal toBigDecimal() {
        // Zero maps to BigDecimal.ZERO rather than a zero carrying scale 9.
        return isZero() ? BigDecimal.ZERO : new BigDecimal(BigInteger.valueOf(unscaledValue), 9);
    }

    @Override
    public int compareTo(@NotNull Decimal o) {

        if (o instanceof LongBasedDecimal) {
            LongBasedDecimal otherLongBased = (LongBasedDecimal) o;
            return Long.compare(unscaledValue, otherLongBased.unscaledValue);
        }

        // Mixed representations compare by numeric value, so differing scales do not affect the
        // order.
        return toBigDecimal().compareTo(o.toBigDecimal());
    }

    @Override
    public int hashCode() {
        return computeHashCode(unscaledValue);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o instanceof LongBasedDecimal) {
            LongBasedDecimal decimal = (LongBasedDecimal) o;
            return unscaledValue == decimal.unscaledValue;
        }

        if (o instanceof Decimal) {
            return DecimalUtils.areEqual(toBigDecimal(), ((Decimal) o).toBigDecimal());
        }

        return false;
    }

    @Override
    public String toString() {

        long intPart = unscaledValue / SCALE_FACTOR;
        long fracPart = Math.abs(unscaledValue % SCALE_FACTOR);

        if (fracPart == 0) return String.valueOf(intPart);

        StringBuilder str = new StringBuilder();

        // Integer division truncates toward zero, so values between -1 and 0 give an intPart of 0
        // and the minus sign has to be written explicitly.
        if (intPart != 0)
            str.append(intPart);
        else
            str.append(unscaledValue >= 0 ? "0" : "-0");

        str.append('.');

        int fracLength = 9;
        // Strips trailing zeros and keeps the digit count; fracPart is nonzero here, so the loop
        // ends. For example, 500000 becomes 5 with fracLength 4 and is padded to "0005", printing
        // as .0005.
        while (fracPart % 10 == 0) {
            fracPart /= 10;
            --fracLength;
        }

        String fracString = String.valueOf(fracPart);
        str.append(Strings.repeat("0", fracLength - fracString.length()))
                .append(fracString);

        return str.toString();
    }
}
