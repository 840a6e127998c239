/*
 * Static helpers for BigDecimal money and quantity arithmetic: rounding strategies,
 * scale-insensitive equality and hashing, splitting and redistributing totals, lenient and strict
 * parsing, formatting and JAXB adapters. Comparisons use compareTo and signum rather than equals,
 * so values that differ only in scale, such as 1.0 and 1.00, are treated alike, and hashCode
 * strips trailing zeros to agree with that. distributeProportionally computes a target total and
 * hands it to distributeUniformly. That method scales cumulative partial sums, so rounding error
 * never builds up and the last element takes the remainder. Shared state is limited to static
 * constants, a conversion map filled once in a static block, and per-thread DecimalFormat
 * instances.
 */
package resto.utils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableByte;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableShort;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.io.StringPrintWriter;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.math.Decimal;
import resto.utils.math.DynamicMathStrategy;
import resto.utils.math.MathStrategy;

public class DecimalUtils {
    /**
     * стратегия для округления BigDecimal до 3 знаков
     */
    public static final MathStrategy<BigDecimal> MATH_AMOUNT_STRATEGY = new BigDecimalMathStrategy(3);
    public static final MathStrategy<BigDecimal> MATH_ASSEMBLY_CHART_STRATEGY = new BigDecimalMathStrategy(4);

    /**
     * динамическая стратегия для округления денежных сумм
     */
    public static final MathStrategy<BigDecimal> MATH_MONEY_STRATEGY = new DynamicMathStrategy<>("Money");

    public static final int DEFAULT_NUMERIC_PRECISION = 19;
    public static final int EXTENDED_NUMERIC_PRECISION = 28;
    /**
     * DEFAULT_NUMERIC_SCALE feeds DEFAULT_DECIMAL_STRATEGY, which distributeUniformly uses to
     * compute its scaling rate before the caller's strategy rounds the products.
     */
    public static final int DEFAULT_NUMERIC_SCALE = 9;
    public static final MathStrategy<BigDecimal> DEFAULT_DECIMAL_STRATEGY = new BigDecimalMathStrategy(DEFAULT_NUMERIC_SCALE);

    private static final int EQUALS_PRECISION = 10;
    /**
     * This is 0.1 raised to the 10th power, about 1e-10. Two doubles count as equal in
     * areEqual(double, double) when they differ by strictly less than this. StrictMath gives the
     * same value on every platform.
     */
    private static final double EQUALS_MAX_DIFF = StrictMath.pow(0.1, EQUALS_PRECISION);

    static {
        // HUNDRED is a blank final assigned here, above its declaration, which Java allows because
        // this block assigns it exactly once.
        BigDecimal hundred = BigDecimal.valueOf(100);
        HUNDRED = hundred;
    }

    public static final BigDecimal HUNDRED;
    /**
     * Keyed by exact runtime class, so only the listed classes match directly; everything else
     * goes to the Number.class entry in numberToBigDecimal.
     */
    public static final Map<Class<? extends Number>, Function<Number, BigDecimal>> NUMBER_CONVERSIONS = new HashMap<>();

    static {
        // The map is created by its field initializer above, which runs first because static
        // initializers execute in textual order; placing this block above that field would put
        // into a null map.
        Function<Number, BigDecimal> fromDouble = n -> BigDecimal.valueOf(n.doubleValue());
        Function<Number, BigDecimal> fromLong = n -> BigDecimal.valueOf(n.longValue());
        // BigDecimal input is returned as the same instance, so no digits are lost.
        NUMBER_CONVERSIONS.put(BigDecimal.class, n -> (BigDecimal) n);
        // Fallback entry: it goes through doubleValue, and BigDecimal.valueOf(double) uses the
        // double's shortest decimal string, so a Double 0.1 becomes 0.1.
        NUMBER_CONVERSIONS.put(Number.class, fromDouble);
        // Integral types go through longValue, which avoids the binary fractions a double would
        // bring in.
        NUMBER_CONVERSIONS.put(Integer.class, fromLong);
        NUMBER_CONVERSIONS.put(Long.class, fromLong);
        NUMBER_CONVERSIONS.put(Short.class, fromLong);
        NUMBER_CONVERSIONS.put(Byte.class, fromLong);

        NUMBER_CONVERSIONS.put(BigInteger.class, fromLong);
        NUMBER_CONVERSIONS.put(AtomicInteger.class, fromLong);
        NUMBER_CONVERSIONS.put(AtomicLong.class, fromLong);
        NUMBER_CONVERSIONS.put(MutableInt.class, fromLong);
        NUMBER_CONVERSIONS.put(MutableLong.class, fromLong);
        NUMBER_CONVERSIONS.put(MutableByte.class, fromLong);
        NUMBER_CONVERSIONS.put(MutableShort.class, fromLong);
    }

    /**
     * Both parseDecimal overloads use these: spaces are removed as thousands separators and commas
     * become decimal points.
     */
    private static final Pattern PATTERN_SPACE = Pattern.compile(" ");
    private static final Pattern PATTERN_COMMA_DELIMITTER = Pattern.compile(",");
    /**
     * \d* also matches the empty string, so a full match on "" succeeds.
     */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("\\d*");

    /**
     * Guava Function form of formatSum, for APIs such as Collections2.transform.
     */
    public static final Function<BigDecimal, Object> FUNCTION_FORMAT_SUM = DecimalUtils::formatSum;

    /**
     * Формат представления денежной суммы
     */
    public static final ThreadLocal<DecimalFormat> MONEY_FORMAT = new ThreadLocal<DecimalFormat>() {
        // DecimalFormat is not thread-safe, so each thread lazily builds its own instance on its
        // first get(). The other symbols come from the default locale, but the decimal separator
        // is forced to a dot, and the pattern has no grouping, so 1234.5 is written "1234.50".
        // DecimalFormat rounds HALF_EVEN by default.
        protected DecimalFormat initialValue() {
            DecimalFormat moneyFormat = new DecimalFormat("##0.00");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');  //именно с точкой
            moneyFormat.setDecimalFormatSymbols(dfs);
            return moneyFormat;
        }
    };


    /**
     * Формат представления количества
     */
    public static final ThreadLocal<DecimalFormat> AMOUNT_FORMAT = new ThreadLocal<DecimalFormat>() {
        // Same scheme as MONEY_FORMAT but with three fraction digits, so 2 is written "2.000".
        protected DecimalFormat initialValue() {
            DecimalFormat amountFormat = new DecimalFormat("##0.000");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');  //именно с точкой
            amountFormat.setDecimalFormatSymbols(dfs);
            return amountFormat;
        }
    };

    /**
     * Puts null before every value and orders the rest by compareTo, so 1.0 and 1.00 rank equal.
     */
    public static final Ordering<BigDecimal> NULL_FIRST_ORDERING = Ordering.<BigDecimal>natural().nullsFirst();

    public static DynamicMathStrategy<BigDecimal, BigDecimalMathStrategy> getDynamicMathMoneyStrategy() {
        // The cast succeeds because MATH_MONEY_STRATEGY is built as a DynamicMathStrategy; the
        // type arguments are unchecked.
        return (DynamicMathStrategy<BigDecimal, BigDecimalMathStrategy>) MATH_MONEY_STRATEGY;
    }

    /*
     * Берет сумму @param amount и множитель @param multiplicand, перемножает их, полученный результат
     * делит на @param divisor и вычисляет остаток. Результатом является массив BigDecimal [DIVIDED, LEFT]
     */
    public static BigDecimal[] split(@NotNull BigDecimal amount, @NotNull BigDecimal multiplicand, @NotNull BigDecimal divisor) {
        // Example with the three-place rounding the amount strategy's comment describes: amount
        // 10, multiplicand 1 and divisor 3 give 3.333 divided and 6.667 left. The second part is
        // computed from the unrounded amount, so the two results always add up exactly to amount.
        BigDecimal[] results = new BigDecimal[2];

        results[0] = MATH_AMOUNT_STRATEGY.divide(amount.multiply(multiplicand), divisor);   //сколько есть
        results[1] = amount.subtract(results[0]);   //сколько осталось съесть

        return results;
    }

    /*
     * Принимает сумму и количество равных частей, этую сумму надо поделить на равные части.
     * Возвращает масив с амаунтами всех получившихся чатей.
     */
    public static BigDecimal[] splitEvenly(@NotNull BigDecimal amount, int partsCount) {
        // Works in whole thousandths; longValue drops any digits past the third decimal. Integer
        // division gives each part the base share, and the remainder is handed out one thousandth
        // at a time to the first parts, so 10 split into 3 gives 3.334, 3.333 and 3.333. A
        // partsCount of zero makes the long division throw ArithmeticException.
        long amountX = amount.movePointRight(3).longValue();
        long splitX = amountX / partsCount; //без остатка
        long undistributedCount = amountX % partsCount; //сколько пока невыделенных

        BigDecimal[] amounts = new BigDecimal[partsCount];

        for (int i = 0; i < partsCount; i++) {
            long itemAmountX = splitX;
            if (undistributedCount != 0) {
                itemAmountX += Long.signum(undistributedCount);
                undistributedCount -= Long.signum(undistributedCount);
            } //конец if
            amounts[i] = BigDecimal.valueOf(itemAmountX, 3);
        } //конец for

        return amounts;
    } //конец splitEvenly

    public static boolean areEqual(@Nullable BigInteger amount1, @Nullable BigInteger amount2) {
        if (amount2 == null) return amount1 == null;
        return amount1 != null && amount1.compareTo(amount2) == 0;
    } //конец areEqual

    /**
     * Null equals only null. Non-null values are compared with compareTo, so 2.0 and 2.00 are
     * equal even though BigDecimal.equals would say they are not.
     */
    public static boolean areEqual(@Nullable BigDecimal amount1, @Nullable BigDecimal amount2) {
        if (amount2 == null) return amount1 == null;
        return amount1 != null && amount1.compareTo(amount2) == 0;
    } //конец areEqual

    public static boolean areEqual(@Nullable BigDecimal amount1, @Nullable BigDecimal amount2, int scale) {
        if (amount2 == null) return amount1 == null;
        if (amount1 == null) return false;

        // The absolute difference is rounded HALF_DOWN to the given scale, so values match when
        // they differ by at most half a unit in that place. At scale 2, a difference of 0.005
        // rounds to 0.00 and counts as equal, while 0.0051 rounds to 0.01 and does not.
        BigDecimal diff = amount1.subtract(amount2).abs();
        return diff.setScale(scale, RoundingMode.HALF_DOWN).signum() == 0;
    } //конец areEqual

    /**
     * Хэш-код числа вычисляется после отбразывания хвостовых нулей.
     */
    public static int hashCode(@Nullable BigDecimal decimal) {
        // Stripping trailing zeros first makes 1.0 and 1.00 hash alike, which keeps this
        // consistent with the compareTo-based areEqual.
        return (decimal == null) ? 0 : stripTrailingZeros(decimal).hashCode();
    } //конец hashCode

    /**
     * Немного болие правильная альтернатива {@link BigDecimal#stripTrailingZeros()}.
     */
    public static @NotNull BigDecimal stripTrailingZeros(@NotNull BigDecimal decimal) {
        // Every zero, whatever its scale, maps to the single BigDecimal.ZERO, so all zeros share
        // one representation and one hash.
        if (decimal.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Rebuilding from the unscaled value and scale yields a plain BigDecimal before stripping,
        // whatever instance was passed in.
        decimal = new BigDecimal(decimal.unscaledValue(), decimal.scale());
        return decimal.stripTrailingZeros();
    }

    public static boolean areEqual(double amount1, double amount2) {
        // The comparison is strict, so a difference of exactly EQUALS_MAX_DIFF is not equal. NaN
        // on either side always gives false.
        return Math.abs(amount1 - amount2) < EQUALS_MAX_DIFF;
    } //конец areEqual

    public static <T> BigDecimal sum(Collection<T> elements, Function<? super T, BigDecimal> function) {
        // Collections2.transform returns a lazy view, so function runs while the aggregator
        // iterates, once per element on each pass.
        return Aggregators.SUM_BIG_DECIMAL.aggregate(Collections2.transform(elements, function));
    } //конец sum

    public static String formatSum(BigDecimal d) {
        return StringPrintWriter.sprintf("%,.2f", d);
    } //конец formatSum

    public static String formatPercent(@NotNull BigDecimal d) {
        return StringPrintWriter.sprintf("%.2f", d) + "%";
    }

    public static String formatAmount(@NotNull BigDecimal bigDecimal) {
        return StringPrintWriter.sprintf("%.3f", bigDecimal);
    }

    @Contract("null -> true")
    public static boolean isNullOrZero(@Nullable BigDecimal value) {
        return (value == null || value.signum() == 0);
    }

    public static boolean isZero(@NotNull BigDecimal value) {
        return (value.signum() == 0);
    }

    public static boolean isZero(@NotNull BigInteger value) {
        return (value.signum() == 0);
    }

    @Contract("null -> false")
    public static boolean isNotNullAndPositive(@Nullable BigDecimal value) {
        return (value != null && value.signum() > 0);
    }

    @Contract("null -> false")
    public static boolean isNotNullAndNegative(@Nullable BigDecimal value) {
        return (value != null && value.signum() < 0);
    }

    /**
     * Проверяет, остается ли число целым после округления денежной стратегией
     *
     * @return true если число целое
     */
    public static boolean isMoneyInteger(@NotNull BigDecimal value) {
        return isInteger(value, MATH_MONEY_STRATEGY);
    }//end isMoneyInteger

    /**
     * Проверяет, остается ли число целым после округления стратегией количества
     *
     * @return true если число целое
     */
    public static boolean isAmountInteger(@NotNull BigDecimal value) {
        return isInteger(value, MATH_AMOUNT_STRATEGY);
    }//end isAmountInteger

    /**
     * Проверяет, совпадает ли округленное стратегией число с его целой частью
     *
     * @return true если число целое
     */
    public static boolean isInteger(@NotNull BigDecimal value, @NotNull MathStrategy<BigDecimal> strategy) {
        // The rounded value is compared with the truncated int part of the unrounded value. With
        // three-place rounding, 2.0004 rounds to 2.000 and equals 2, so it is integer. 2.9996
        // rounds to 3.000, but its int part is 2, so it is not.
        return strategy.round(value).compareTo(new BigDecimal(value.intValue())) == 0;
    }

    /**
     * Разстрибьютит сумму @param sum на @param weights пропорционально их весам.
     * Вернет массив сумм на которые надо изменить исходный массив @param weights,
     * после чего сумма // weights // увеличится на @param sum
     */
    public static BigDecimal[] distributeProportionally(
            @NotNull BigDecimal sum, @NotNull BigDecimal[] weights, @NotNull MathStrategy<BigDecimal> strategy) {

        // A null or zero sum returns one rounded zero per weight without reading the weights.
        if (isNullOrZero(sum)) {
            BigDecimal[] result = new BigDecimal[weights.length];
            Arrays.fill(result, strategy.round(BigDecimal.ZERO));
            return result;
        }

        BigDecimal totalWeight = BigDecimal.ZERO;
        for (BigDecimal weight : weights) {
            totalWeight = totalWeight.add(weight);
        }

        // The target total is the weights plus sum; rescaling the weights to it and subtracting
        // the originals gives each weight's share. Example: weights 1 and 3 with sum 2 give a
        // target of 6, a rate of 1.5, rescaled weights 1.5 and 4.5, and shares 0.5 and 1.5. If the
        // weights add to zero, distributeUniformly returns them unchanged, so every share is zero.
        BigDecimal expectedSum = totalWeight.add(sum);
        BigDecimal[] distributedWeights = distributeUniformly(weights, expectedSum, strategy);

        BigDecimal[] result = new BigDecimal[distributedWeights.length];
        for (int i = 0; i < distributedWeights.length; i++) {
            result[i] = strategy.round(distributedWeights[i].subtract(weights[i]));
        }
        return result;
    }

    public static BigDecimal[] distributeUniformly(BigDecimal[] sums, BigDecimal expectedSum) {
        return distributeUniformly(sums, expectedSum, MATH_MONEY_STRATEGY);
    }

    /**
     * Разстрибьютит суммы @param sums чтобы сумма была @param expectedSum
     */
    public static BigDecimal[] distributeUniformly(BigDecimal[] sums, BigDecimal expectedSum,
                                                   MathStrategy<BigDecimal> mathStrategy) {
        // The same array object is returned, not a copy, so changes to the result also change the
        // input.
        if (sums.length == 0) {
            return sums;
        }

        BigDecimal currentSum = BigDecimal.ZERO;
        for (BigDecimal value : sums) {
            currentSum = currentSum.add(value);
        }

        // A zero total cannot be scaled, so the input array itself comes back even though it does
        // not add up to expectedSum.
        if (BigDecimal.ZERO.compareTo(currentSum) == 0) {
            return sums;
        }

        BigDecimal rate = DEFAULT_DECIMAL_STRATEGY.divide(expectedSum, currentSum);
        BigDecimal[] result = new BigDecimal[sums.length];
        BigDecimal initialPartialSum = BigDecimal.ZERO;
        BigDecimal previousFixedPartialSum = BigDecimal.ZERO;

        // Each element is the rounded difference between consecutive scaled cumulative sums rather
        // than its own scaled value, so rounding errors cancel instead of piling up. With
        // two-place rounding, sums 1, 1, 1 and expectedSum 10 give a rate of 3.333333333,
        // cumulative values 3.33 and 6.67, and results 3.33 and 3.34.
        for (int i = 0; i < sums.length - 1; i++) {
            initialPartialSum = initialPartialSum.add(sums[i]);
            BigDecimal fixedPartialSum = mathStrategy.multiply(initialPartialSum, rate);
            result[i] = mathStrategy.round(fixedPartialSum.subtract(previousFixedPartialSum));
            previousFixedPartialSum = fixedPartialSum;
        }
        // The last element takes whatever remains of expectedSum, so the results add up to it
        // exactly; in the example that is 10 − 6.67 = 3.33.
        result[sums.length - 1] = mathStrategy.round(expectedSum.subtract(previousFixedPartialSum));
        return result;
    }


    public static String getSimplePrettySum(@NotNull BigDecimal sum) {
        // isMoneyInteger picks the format: whole values print with no fraction digits, others with
        // two.
        String format = isMoneyInteger(sum) ? "%.0f" : "%.2f";
        return StringPrintWriter.sprintf(format, sum);
    }

    public static String getSimplePrettyAmount(@NotNull BigDecimal amount) {
        String format = isAmountInteger(amount) ? "%.0f" : "%.3f";
        return StringPrintWriter.sprintf(format, amount);
    }

    @Nullable
    @Contract("!null -> !null")
    public static BigDecimal numberToBigDecimal(@Nullable Number number) {
        if (number != null) {
            // A class missing from the map, such as Double, Float or a subclass of a listed type,
            // falls back to the Number.class entry.
            Function<Number, BigDecimal> function = NUMBER_CONVERSIONS.get(number.getClass());
            if (function == null) {
                function = NUMBER_CONVERSIONS.get(Number.class);
            }
            return function.apply(number);
        }
        return null;
    }

    @NotNull
    public static BigDecimal newBigDecimal(@NotNull String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            // The rethrown exception carries the offending text in its message and keeps the
            // original exception as its cause.
            NumberFormatException wrapper = new NumberFormatException(String.format("Cannot parse string as decimal: '%s'", value));
            wrapper.initCause(e);
            throw wrapper;
        }
    }

    public static BigDecimal parseDecimal(String value, BigDecimal defaultValue) {
        try {
            // Spaces are stripped and commas turned into dots, so "1 234,5" parses as 1234.5. Any
            // failure returns defaultValue instead of throwing, including a null value, two commas
            // or leftover letters. An empty string after cleanup also returns defaultValue.
            value = PATTERN_SPACE.matcher(value).replaceAll("");
            value = PATTERN_COMMA_DELIMITTER.matcher(value).replaceAll(".");
            return StringUtils.isEmpty(value) ? defaultValue : new BigDecimal(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @NotNull
    public static BigDecimal parseDecimal(String value) {
        // Same cleanup as the lenient overload, but errors propagate: an empty or malformed string
        // throws NumberFormatException and null throws NullPointerException.
        value = PATTERN_SPACE.matcher(value).replaceAll("");
        value = PATTERN_COMMA_DELIMITTER.matcher(value).replaceAll(".");
        return new BigDecimal(value);
    } //конец parseDecimal

    @NotNull
    public static String nullSafeFormat(@Nullable BigDecimal decimal, int scale) {
        // Null gives an empty string; otherwise scale is spliced into the pattern, so scale 2
        // builds "%.2f".
        return (decimal != null) ? StringPrintWriter.sprintf("%." + scale + "f", decimal) : "";
    } //конец nullSafeFormat

    @Nullable
    public static BigDecimal toBigDecimal(@Nullable Decimal decimal) {
        return (decimal != null) ? decimal.toBigDecimal() : null;
    }

    public static <TItem> Optional<BigDecimal> safeSum(
            @NotNull Collection<TItem> items, @NotNull java.util.function.Function<TItem, BigDecimal> mapFunction) {
        // Null mappings are skipped. An empty collection, or one where every mapping is null,
        // gives an empty Optional rather than zero, which the two wrappers below turn into null or
        // the caller's default.
        return items.stream().map(mapFunction).filter(Objects::nonNull).reduce(BigDecimal::add);
    } //конец safeSum

    @Nullable
    public static <TItem> BigDecimal safeSumNullable(
            @NotNull Collection<TItem> items, @NotNull java.util.function.Function<TItem, BigDecimal> mapFunction) {
        return safeSum(items, mapFunction).orElse(null);
    } //конец safeSumNullable

    @NotNull
    public static <TItem> BigDecimal safeSumStrict(
            @NotNull Collection<TItem> items, @NotNull java.util.function.Function<TItem, BigDecimal> mapFunction,
            @NotNull BigDecimal defaultValue) {
        return safeSum(items, mapFunction).orElse(defaultValue);
    } //конец safeSumStrict

    @NotNull
    public static BigDecimal nullSafeAbs(@Nullable BigDecimal value) {
        // Null is treated as zero, so the result is never null.
        return guardNulls(value).abs();
    }

    @NotNull
    public static BigDecimal guardNulls(@Nullable BigDecimal value) {
        return (value != null) ? value : BigDecimal.ZERO;
    } //конец guardNulls

    @NotNull
    public static Decimal guardNulls(@Nullable Decimal decimal) {
        return (decimal != null) ? decimal : Decimal.ZERO;
    } //конец guardNulls

    @Nullable
    public static BigDecimal nullSafeNegate(@Nullable BigDecimal decimal) {
        return (decimal != null) ? decimal.negate() : null;
    } //конец nullSafeNegate

    @Nullable
    public static Decimal nullSafeNegate(@Nullable Decimal decimal) {
        return (decimal != null) ? decimal.negate() : null;
    } //конец nullSafeNegate

    public static class BigDecimalMoneyXmlAdapter extends XmlAdapter<String, BigDecimal> {
        @Override
        public @Nullable BigDecimal unmarshal(String value) throws Exception {
            // Parsing goes through newBigDecimal, so spaces or a decimal comma in the XML text
            // raise an error instead of being cleaned. Null passes through unchanged in both
            // directions.
            return (value != null) ? DecimalUtils.newBigDecimal(value) : null;
        }

        @Override
        public @Nullable String marshal(BigDecimal value) throws Exception {
            // Written with this thread's MONEY_FORMAT: exactly two decimals and a dot separator.
            return (value != null) ? MONEY_FORMAT.get().format(value) : null;
        }
    }

    public static class BigDecimalAmountXmlAdapter extends XmlAdapter<String, BigDecimal> {
        @Override
        public @Nullable BigDecimal unmarshal(String value) throws Exception {
            return (value != null) ? DecimalUtils.newBigDecimal(value) : null;
        }

        @Override
        public @Nullable String marshal(BigDecimal value) throws Exception {
            // Written with this thread's AMOUNT_FORMAT, so 1.5 becomes "1.500".
            return (value != null) ? AMOUNT_FORMAT.get().format(value) : null;
        }
    }
}
