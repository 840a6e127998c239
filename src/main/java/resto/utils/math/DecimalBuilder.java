/*
 * Chooses the representation for every new Decimal. Whole numbers and unscaled values that fit in
 * a long become LongBasedDecimal, and anything larger becomes BigDecimalBasedDecimal. Whole
 * numbers 0 to 10000 are built once into a pool when the class loads and reused after that. The
 * range limits below are derived from SCALE_FACTOR so that scaling a whole number by 10^9 cannot
 * overflow a long.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ClassReferencesSubclass")
class DecimalBuilder {

	private static final BigInteger SCALE_FACTOR_BIG_INT = BigInteger.valueOf(Decimal.SCALE_FACTOR);

	private static final BigInteger MIN_LONG_VALUE = BigInteger.valueOf(Long.MIN_VALUE);
	private static final BigInteger MAX_LONG_VALUE = BigInteger.valueOf(Long.MAX_VALUE);

	/**
	 * BigInteger division truncates toward zero, giving -9223372036 here and 9223372036 for the
	 * maximum below; whole numbers in between can be multiplied by 10^9 within a long.
	 */
	private static final long MIN_UNSCALABLE_LONG = MIN_LONG_VALUE
			.divide(SCALE_FACTOR_BIG_INT)
			.longValueExact();
	static final long MAX_UNSCALABLE_LONG = MAX_LONG_VALUE
			.divide(SCALE_FACTOR_BIG_INT)
			.longValueExact();

	/**
	 * Holds 10001 entries, for 0 through 10000 inclusive.
	 */
	private static final Decimal[] INT_POOL = initPool(10_000);
	private static Decimal[] initPool(int max) {
		Decimal[] ret = new Decimal[max + 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = createInt(i);
		}
		return ret;
	}


	private static boolean isWithinLongRange(@NotNull BigInteger unscaledValue) {
		// The lower bound is exclusive, so Long.MIN_VALUE itself takes the BigDecimal path.
		return unscaledValue.compareTo(MIN_LONG_VALUE) > 0 && unscaledValue.compareTo(MAX_LONG_VALUE) <= 0;
	}
	private static boolean isWithinUnscalableLongRange(long value) {
		return value >= MIN_UNSCALABLE_LONG && value <= MAX_UNSCALABLE_LONG;
	}
	private static Decimal fromUnscaled(long unscaledValue) {
		// Exact multiples of 10^9 are sent back as whole numbers so they can hit the pool:
		// unscaled 3_000_000_000 becomes pooled 3, while 1_500_000_000 becomes a new
		// LongBasedDecimal for 1.5.
		return unscaledValue % Decimal.SCALE_FACTOR == 0
						     ? Decimal.valueOf(unscaledValue / Decimal.SCALE_FACTOR)
						     : new LongBasedDecimal(unscaledValue);
	}

	static Decimal fromUnscaled(@NotNull BigInteger unscaledValue) {
		final Decimal ret;
		if(isWithinLongRange(unscaledValue)) {
			ret = fromUnscaled(unscaledValue.longValueExact());
		} else {
			ret = new BigDecimalBasedDecimal(new BigDecimal(unscaledValue, Decimal.SCALE));
		}

		return ret;
	}

	private static Decimal createInt(long newIntValue) {
		Decimal ret;
		if(isWithinUnscalableLongRange(newIntValue)) {
			// For example 12 is stored as unscaled 12_000_000_000; 10^10 is outside the range and
			// is scaled as a BigInteger instead.
			ret = new LongBasedDecimal(newIntValue * Decimal.SCALE_FACTOR);
		} else {
			ret = new BigDecimalBasedDecimal(new BigDecimal(BigInteger.valueOf(newIntValue).multiply(SCALE_FACTOR_BIG_INT), Decimal.SCALE));
		}

		return ret;
	}
	private static Decimal createInt(BigInteger newIntValue) {
		// Its only caller passes values outside long range, so the result is always
		// BigDecimal-based.
		return new BigDecimalBasedDecimal(new BigDecimal(newIntValue.multiply(SCALE_FACTOR_BIG_INT), Decimal.SCALE));
	}


	/**
	 * Translates a {@code long} value to a {@code Decimal},
	 * using an object pool for small non-negative values.
	 *
	 * @apiNote This method provides no guarantees about whether the returned
	 * reference will be to a newly constructed object or to a previously
	 * existing instance.
	 *
	 * @param newIntValue The {@code long} value
	 * @return A {@code Decimal} whose value is {@code newIntValue}.
	 */
	@NotNull
	static Decimal valueOf(long newIntValue) {
		Decimal ret;
		// Negative numbers and numbers above 10000 are built fresh on each call.
		if(newIntValue < 0 || newIntValue >= INT_POOL.length) {
			ret = createInt(newIntValue);
		} else {
			ret = INT_POOL[(int) newIntValue];
		}

		return ret;
	}

	/**
	 * Translates a {@code BigInteger} value to a {@code Decimal},
	 * using the object pool for small non-negative values.
	 *
	 * @apiNote This method provides no guarantees about whether the returned
	 * reference will be to a newly constructed object or to a previously
	 * existing instance.
	 *
	 * @param newIntValue The {@code BigInteger} value
	 * @return A {@code Decimal} whose value is {@code newIntValue}.
	 */
	@NotNull
	static Decimal valueOf(@NotNull BigInteger newIntValue) {
		Decimal ret;
		if(isWithinLongRange(newIntValue)) {
			ret = valueOf(newIntValue.longValueExact());
		} else {
			ret = createInt(newIntValue);
		}

		return ret;
	}

	@Contract("!null -> !null")
	@Nullable
	static Decimal valueOf(@Nullable BigDecimal newValue) {
		if(newValue == null) {
			return null;
		}

		//quick return for integer
		if(newValue.scale() == 0) {
			return valueOf(newValue.unscaledValue());
		}

		// Rounds half-up to nine digits, so 0.1234567895 becomes 0.123456790 with unscaled value
		// 123456790.
		BigInteger unscaledValue = newValue.setScale(Decimal.SCALE, BigDecimal.ROUND_HALF_UP).unscaledValue();

		// Values that fit in a long are reclassified through fromUnscaled; the others keep the
		// given BigDecimal.
		return isWithinLongRange(unscaledValue)
				     ? fromUnscaled(unscaledValue.longValueExact())
				     : new BigDecimalBasedDecimal(newValue);
	}
}
