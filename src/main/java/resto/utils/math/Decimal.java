/*
 * Represents fixed-point numbers with nine fractional digits, split into a long-backed and a
 * BigDecimal-backed subclass that callers never pick directly. Every factory here forwards to
 * DecimalBuilder, which chooses the representation and hands out shared instances for 0 to 10000.
 * Number conversions, multiplication and division all go through toBigDecimal and come back
 * through valueOf(BigDecimal), so their results are rounded half-up to nine digits and moved back
 * into the long form when they fit. Addition, subtraction, sign, zero tests and equality are left
 * to the subclasses.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/**
 * An immutable signed decimal number with a fixed scale of {@code SCALE} fractional digits.
 * Values whose unscaled form fits in a {@code long} are handled as long values; larger ones
 * are managed as a BigDecimal.
 *
 * @see java.math.BigDecimal
 */
@DataClassEntityField
public abstract class Decimal extends Number implements Comparable<Decimal> {

	/**
	 * Number of fractional digits every value keeps; DecimalBuilder rounds non-integer inputs to
	 * this scale.
	 */
	static final int SCALE = 9;

	/**
	 * Equals 1_000_000_000, so an unscaled value of 1_500_000_000 stands for 1.5; the double power
	 * is rounded to give an exact long.
	 */
	static final long SCALE_FACTOR = Math.round(StrictMath.pow(10d, SCALE));

	protected Decimal() {
	}


	/**
	 * Returns a predicate that validates values up to the given maximum.
	 * @param maxDecimalValue the maximum value that will be validated; if it is beyond the long-based range,
	 *                        only BigDecimal-based values are accepted
	 * @return the predicate for the validator
	 */
    public static Predicate<Object> getPredicateForValidator(double maxDecimalValue) {
        // MAX_UNSCALABLE_LONG is 9223372036, the largest whole number whose scaled form fits in a
        // long. A maximum above it yields a predicate that accepts only BigDecimalBasedDecimal
        // instances, and any other maximum yields one that accepts every Decimal; either predicate
        // checks only the runtime type, not the value.
        return DecimalBuilder.MAX_UNSCALABLE_LONG < maxDecimalValue
                ? o -> o instanceof BigDecimalBasedDecimal
                : o -> o instanceof Decimal;
    }

	/**
	 * Converts this {@code Decimal} to a {@code BigDecimal}.
	 *
	 * @return this {@code Decimal} as a {@code BigDecimal}.
	 */
	public abstract BigDecimal toBigDecimal();

	@Override
	public int intValue() {
		// Goes through BigDecimal, so the fraction is dropped and out-of-range values keep only
		// the low-order bits, as BigDecimal.intValue does.
		return toBigDecimal().intValue();
	}

	@Override
	public long longValue() {
		// Same route as intValue: the fraction is truncated, so 2.9 gives 2 and -2.9 gives -2.
		return toBigDecimal().longValue();
	}

	@Override
	public float floatValue() {
		return toBigDecimal().floatValue();
	}

	@Override
	public double doubleValue() {
		return toBigDecimal().doubleValue();
	}

	public abstract boolean isZero();

	public abstract Decimal negate();

	/**
	 * Returns the unscaled value of this {@code Decimal} as a {@code BigInteger}.
	 *
	 * @return the unscaled value of this {@code Decimal}.
	 */
	protected abstract BigInteger unscaledValueBigInt();

	/**
	 * Translates a {@code long} value into a {@code Decimal}.
	 *
	 * @param val The {@code long} value.
	 *
	 * @return A {@code Decimal} whose value is {@code val}.
	 */
	@NotNull
	public static Decimal valueOf(long val) {
		// Values 0 to 10000 come back as shared pooled instances, so compare results with equals,
		// not ==.
		Decimal ret = DecimalBuilder.valueOf(val);

		return ret;
	}

	/**
	 * Translates a {@code BigInteger} value into a {@code Decimal}.
	 *
	 * @param intValue The {@code BigInteger} value.
	 *
	 * @return A {@code Decimal} whose value is {@code intValue}.
	 */
	@NotNull
	public static Decimal valueOf(@NotNull BigInteger intValue) {
		Decimal ret = DecimalBuilder.valueOf(intValue);

		return ret;
	}

	/**
	 * Construct a {@code Decimal} from its string representation.
	 *
	 * @param value The string representation of the {@code Decimal}
	 * @return The {@code Decimal} with the value read from the string.
	 */
	@Contract("!null -> !null")
	@Nullable
	public static Decimal valueOf(@Nullable String value) {
		if(value == null) {
			return null;
		} else {
			// The string is parsed by DecimalUtils.newBigDecimal, then rounded and classified like
			// any other BigDecimal.
			return valueOf(DecimalUtils.newBigDecimal(value));
		}
	}

	/**
	 * Construct a {@code Decimal} from a {@code BigDecimal}.
	 *
	 * @param value The {@code BigDecimal} value
	 * @return The {@code Decimal} with the given value, or {@code null} if {@code value} is {@code null}.
	 */
	@Contract("!null -> !null")
	@Nullable
	public static Decimal valueOf(@Nullable BigDecimal value) {
		// Null maps to null. Scale-0 values take the integer path, which includes the pool, and
		// all other values are rounded half-up to SCALE digits.
		return DecimalBuilder.valueOf(value);
	}

	/**
	 * Returns the signum function of this {@code Decimal}.  (The
	 * return value is -1 if this {@code Decimal} is negative, 0 if
	 * this {@code Decimal} is zero, and 1 if this {@code Decimal}
	 * is positive.)
	 *
	 * @return -1, 0, or 1 as the value of this {@code Decimal}
	 * is negative, zero, or positive.
	 */
	public abstract int signum();

	/**
	 * Returns a {@code Decimal} whose value is {@code (this + decimal)}.
	 *
	 * @param summand value to be added to this {@code Decimal}.
	 *
	 * @return {@code this + val}
	 */
	public abstract Decimal add(Decimal summand);


	/**
	 * Returns a {@code Decimal} whose value is {@code (this - val)}.
	 *
	 * @param subtrahend value to be subtracted from this {@code Decimal}.
	 *
	 * @return {@code this - val}
	 */
	public abstract Decimal subtract(Decimal subtrahend);

	/**
	 * Returns a {@code Decimal} whose value is {@code (this * multiplicand)}.
	 *
	 * @param multiplicand value to be multiplied by this {@code Decimal}.
	 *
	 * @return {@code this * val}
	 */
	public Decimal multiply(BigDecimal multiplicand) {
		// The exact BigDecimal product is rounded back to nine digits by valueOf, so 0.5 × 0.5 =
		// 0.25 ends up as unscaled 250000000.
		return Decimal.valueOf(toBigDecimal().multiply(multiplicand));
	}

	/**
	 * Returns a {@code Decimal} whose value is {@code (this * multiplicand)}.
	 *
	 * @param multiplicand value to be multiplied by this {@code Decimal}.
	 *
	 * @return {@code this * val}
	 */
	public Decimal multiply(Decimal multiplicand) {
		// Converting the argument first gives both overloads one multiplication path; a null
		// multiplicand fails on this dereference.
		return multiply(multiplicand.toBigDecimal());
	}

	@NotNull
	public static Decimal sumOf(@NotNull Iterable<Decimal> values) {
		// An empty iterable, or one holding only nulls, yields ZERO; null elements are skipped
		// rather than failing.
		Decimal ret = ZERO;
		for (Decimal value : values) {
			if(value != null) {
				ret = ret.add(value);
			}
		}
		return ret;
	}

	public Decimal divide(Decimal divisor) {
		// The quotient is computed to SCALE digits with half-up rounding, so 1 / 3 gives
		// 0.333333333 and 2 / 3 gives 0.666666667. A zero divisor makes BigDecimal.divide throw
		// ArithmeticException.
		return Decimal.valueOf(toBigDecimal().divide(divisor.toBigDecimal(), SCALE, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * Computes the hash code for a long value, similar to {@link Long#hashCode()}.
	 * 
	 * @param value The long value for which to compute the hash code.
	 * @return The hash code for the value.
	 */
	protected static int computeHashCode(long value) {
		// XORs the high 32-bit half onto the low half, so 1L << 32 and 1 both hash to 1.
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public abstract int hashCode();

	/**
	 * Compares this {@code Decimal} with the specified {@code Object} for
	 * equality.
	 *
	 * @param x Object to which this {@code Decimal} is to be compared.
	 * @return {@code true} if and only if the specified {@code Object} is
	 * equal to this {@code Decimal}.
	 */
	@Override
	public abstract boolean equals(Object x);

	@Override
	public abstract String toString();

	//
	// Constants
	//
	public static final Decimal ZERO = Decimal.valueOf(0);
	/**
	 * Like ZERO above, these come from DecimalBuilder's pool, so each is the same instance that
	 * Decimal.valueOf returns for that number.
	 */
	public static final Decimal ONE = Decimal.valueOf(1);
	public static final Decimal TWO = Decimal.valueOf(2);
	public static final Decimal THREE = Decimal.valueOf(3);
	public static final Decimal TEN = Decimal.valueOf(10);
	public static final Decimal HUNDRED = Decimal.valueOf(100);
}
