/*
 * Supplies reusable folding strategies. Most classes implement Aggregator, which folds one value
 * at a time into a running result starting from emptyValue, and many also implement
 * CollectionAggregator, which reduces a whole collection in one call. Shared instances are exposed
 * as constants, and null inputs are mostly skipped rather than counted. The map-based aggregators
 * at the end read BigDecimal values under fixed keys from each row, sum them, and combine the
 * totals into a ratio or a difference.
 */
package resto.utils;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.utils.math.Decimal;

/**
 * Класс с часто используемыми агрегаторами для свёртки
 */
public class Aggregators {

    /**
     * Суммирование целых чисел
     */
    public static final Aggregator<Integer, Integer> SUM_INTEGER = new SumIntegerAggregator();

    /**
     * Both paths skip null elements. The running result itself must be non-null because it is
     * unboxed. int addition wraps on overflow, so Integer.MAX_VALUE plus 1 gives
     * Integer.MIN_VALUE.
     */
    public static class SumIntegerAggregator implements Aggregator<Integer, Integer>, CollectionAggregator<Integer, Integer> {

        @Override
        public Integer aggregate(Integer result, Integer value) {
            return value != null ? result + value : result;
        }

        @Override
        public Integer emptyValue() {
            return 0;
        }

        @Override
        public Integer aggregate(Collection<Integer> values) {
            int sum = 0;
            for (Integer value : values) {
                if (value != null) {
                    sum += value;
                }
            }
            return sum;
        }
    }

    
    /**
     * Суммирование длинных чисел
     */
    public static final Aggregator<Long, Long> SUM_LONG = new SumLongAggregator();

    /**
     * Same null-skipping rules as the integer version, with long arithmetic that wraps past
     * Long.MAX_VALUE.
     */
    public static class SumLongAggregator implements Aggregator<Long, Long>, CollectionAggregator<Long, Long> {

        @Override
        public Long aggregate(Long result, Long value) {
            return value != null ? result + value : result;
        }

        @Override
        public Long emptyValue() {
            return 0L;
        }

        @Override
        public Long aggregate(Collection<Long> values) {
            long sum = 0L;
            for (Long value : values) {
                if (value != null) {
                    sum += value;
                }
            }
            return sum;
        }
    }

    /**
     * Суммирование строковых представлений целых чисел
     */
    public static final Aggregator<String, Integer> SUM_STRING = new SumStringAggregator();

    /**
     * Each non-null string is parsed with Integer.parseInt before adding, so "12" and "30" sum to
     * 42. Text such as " 5" or "1.5" throws NumberFormatException and aborts the whole fold.
     */
    public static class SumStringAggregator implements Aggregator<String, Integer>, CollectionAggregator<String, Integer> {

        @Override
        public Integer aggregate(Integer result, String value) {
            return value != null ? result + Integer.parseInt(value) : result;
        }

        @Override
        public Integer emptyValue() {
            return 0;
        }

        @Override
        public Integer aggregate(Collection<String> values) {
            int sum = 0;
            for (String value : values) {
                if (value != null) {
                    sum += Integer.parseInt(value);
                }
            }
            return sum;
        }
    }

    /**
     * Агрегатор: суммирование
     */
    public static final SumBigDecimalAggregator SUM_BIG_DECIMAL = new SumBigDecimalAggregator();

    public static class SumBigDecimalAggregator implements Aggregator<BigDecimal, BigDecimal>, CollectionAggregator<BigDecimal, BigDecimal> {

        @Override
        public BigDecimal aggregate(BigDecimal result, BigDecimal value) {
            // A null value leaves the running total unchanged. The total itself must be non-null,
            // which the ZERO from emptyValue guarantees for a fold that starts there.
            return value != null ? result.add(value) : result;
        }

        @Override
        public BigDecimal emptyValue() {
            return BigDecimal.ZERO;
        }

        @Override
        public BigDecimal aggregate(Collection<BigDecimal> values) {
            return Functions.aggregate(values, this);
        }
    }

    /**
     * Агрегатор: суммирование с nullable
     */
    public static final SumBigDecimalNullableAggregator SUM_BIG_DECIMAL_NULLABLE = new SumBigDecimalNullableAggregator();

    /**
     * Unlike its parent, this accepts a null running result. Null plus null stays null and null
     * plus 5 gives 5, so an all-null input folds to null rather than zero. The inherited
     * collection method passes this subclass instance to Functions.aggregate.
     */
    public static class SumBigDecimalNullableAggregator extends SumBigDecimalAggregator {

        @Nullable
        @Override
        public BigDecimal aggregate(@Nullable final BigDecimal result, @Nullable final BigDecimal value) {
            if (result == null && value == null) {
                return null;
            } else if (result == null) {
                return value;
            } else if (value == null) {
                return result;
            }
            return result.add(value);
        }

        @Override
        @Nullable
        public BigDecimal emptyValue() {
            return null;
        }
    }

    /**
     * Агрегатор: суммирование
     */
    public static final SumBigIntegerAggregator SUM_BIG_INTEGER = new SumBigIntegerAggregator();

    public static class SumBigIntegerAggregator implements Aggregator<BigInteger, BigInteger>, CollectionAggregator<BigInteger, BigInteger> {

        @Override
        public BigInteger aggregate(BigInteger result, BigInteger value) {
            return value != null ? result.add(value) : result;
        }

        @Override
        public BigInteger emptyValue() {
            return BigInteger.ZERO;
        }

        @Override
        public BigInteger aggregate(Collection<BigInteger> values) {
            return Functions.aggregate(values, this);
        }
    }

    /**
     * Агрегатор: суммирование
     */
    public static final SumDecimalAggregator SUM_DECIMAL = new SumDecimalAggregator();

    public static class SumDecimalAggregator implements Aggregator<Decimal, Decimal>, CollectionAggregator<Decimal, Decimal> {

        @Override
        public Decimal aggregate(Decimal result, Decimal value) {
            return value != null ? result.add(value) : result;
        }

        @Override
        public Decimal emptyValue() {
            return Decimal.ZERO;
        }

        @Override
        public Decimal aggregate(Collection<Decimal> values) {
            // The collection form goes through Decimal.sumOf rather than through the pairwise
            // method above.
            return Decimal.sumOf(values);
        }
    }
    
    /**
     * Агрегация в множество
     */
    public static class SetAggregator<T> implements Aggregator<T, Set<T>> {

        /**
         * The passed-in set is modified in place and returned, so the caller's set grows. A null
         * result starts a fresh HashSet. Duplicates collapse, and a null element is stored like
         * any other.
         */
        @Override
        public Set<T> aggregate(Set<T> result, T value) {
            if (result == null) {
                result = emptyValue();
            }
            result.add(value);
            return result;
        }

        @Override
        public Set<T> emptyValue() {
            return new HashSet<T>();
        }
    }

    /**
     * Максимум
     */
    public static class MaxAggregator<T extends Comparable<? super T>> implements Aggregator<T, T>, CollectionAggregator<T, T> {

        /**
         * nullsFirst makes null the smallest value, so a fold starting from the null emptyValue
         * takes the first real element; max(null, 3) is 3. Nulls inside a collection lose to any
         * non-null element.
         */
        private final Ordering<T> ordering = Ordering.natural().nullsFirst();

        @Override
        public T aggregate(T result, T value) {
            return ordering.max(result, value);
        }

        @Override
        @Nullable
        public T emptyValue() {
            return null;
        }

        @Override
        @Nullable
        public T aggregate(Collection<T> values) {
            // An empty collection returns null explicitly, since Collections.max throws
            // NoSuchElementException on one. A collection holding only nulls also yields null.
            if (values.isEmpty()) {
                return null;
            }
            return Collections.max(values, ordering);
        }
    }

    /**
     * Минимум
     */
    public static class MinAggregator<T extends Comparable<? super T>> implements Aggregator<T, T>, CollectionAggregator<T, T> {

        /**
         * nullsLast makes null the largest value, the mirror of MaxAggregator, so min(null, 3) is
         * 3 and a null start value never wins against a real one.
         */
        private final Ordering<T> ordering = Ordering.natural().nullsLast();

        @Override
        public T aggregate(T result, T value) {
            return ordering.min(result, value);
        }

        @Override
        @Nullable
        public T emptyValue() {
            return null;
        }

        @Override
        @Nullable
        public T aggregate(Collection<T> values) {
            if (values.isEmpty()) {
                return null;
            }
            return Collections.min(values, ordering);
        }
    }

    /**
     * Создать агрегатор для объединения Collection в Set
     *
     * @param <T> - тип элемента набора
     * @return Aggregator<T, Set < T>>
     */
    public static <T> Aggregator<T, Set<T>> set() {
        return new SetAggregator<T>();
    }

    /**
     * Sign-filtered sums. With 5, -3 and 0 folded pairwise, the positive sum is 5, the negative
     * sum is -3, and zero lands in neither.
     */
    public static final Aggregator<Decimal, Decimal> DECIMALS_POSITIVES_SUM = new SignedSumDecimalAggregator(1);

    public static final Aggregator<Decimal, Decimal> DECIMALS_NEGATIVES_SUM = new SignedSumDecimalAggregator(-1);

    private static class SignedSumDecimalAggregator extends SumDecimalAggregator {

        private final int sign;

        public SignedSumDecimalAggregator(int sign) {
            this.sign = sign;
        }

        @Override
        public Decimal aggregate(Decimal result, Decimal value) {
            // A value is added only when its signum equals the stored sign, so zeros are dropped
            // by both signed instances. The sign == 0 branch would add every non-null value, but
            // signedDecimalAggregator returns SUM_DECIMAL for that case instead of building one.
            return value != null && (value.signum() == sign || sign == 0)
                    ? super.aggregate(result, value)
                    : result;
        }
    }

    /**
     * Only the sign of the argument matters: any negative such as -7 picks DECIMALS_NEGATIVES_SUM
     * and any positive picks DECIMALS_POSITIVES_SUM. The returned objects are shared constants.
     */
    public static Aggregator<Decimal, Decimal> signedDecimalAggregator(int sign) {
        /**
         * Если нулевое число, то в семантике мы замечаем только его факт,
         * его знак не важен, поэтому используем универсальный SUM_DECIMAL.
         */
        return sign == 0
                ? SUM_DECIMAL
                : (sign < 0 ? DECIMALS_NEGATIVES_SUM : DECIMALS_POSITIVES_SUM);
    }

    public static class AverageIntegerAggregator
            implements CollectionAggregator<Integer, Integer> {
        @Nullable
        @Override
        public Integer aggregate(final Collection<Integer> values) {
            // Summing in a long keeps the total of int values from overflowing, and nulls neither
            // add nor count. The division truncates toward zero: 1, 2, 2 gives 5 / 3 = 1, and -3,
            // -2 gives -2. With no non-null values the result is null instead of a division by
            // zero.
            long sum = 0;
            int count = 0;
            for (final Integer value : values) {
                if (value != null) {
                    sum += value;
                    count++;
                }
            }
            return count > 0 ? (int)(sum / count) : null;
        }
    };

    public static class CountIfNotNullAggregator implements CollectionAggregator<BigDecimal, Integer> {
        @Nullable
        @Override
        public Integer aggregate(final Collection<BigDecimal> values) {
            // Only non-null entries count, so an empty or all-null collection returns 0, not null.
            int count = 0;
            for (final BigDecimal value : values) {
                if (value != null) count++;
            }
            return count;
        }
    };

    /**
     * Получение сумм указанных полей для {@code Collection<Map<String, Comparable>>}
     * и вычисление дробного отношения.
     */
    public static class SumAndDivideAggregator implements CollectionAggregator<Map<String, Comparable<?>>, BigDecimal> {
        @Override
        public BigDecimal aggregate(Collection<Map<String, Comparable<?>>> values) {
            BigDecimal sumDividend = BigDecimal.ZERO;
            BigDecimal sumDivisor = BigDecimal.ZERO;

            for (Map<String, Comparable<?>> value : values) {
                // A row contributes only when both keys hold values, which keeps the two sums over
                // the same rows. A non-BigDecimal value under either key throws
                // ClassCastException. Rows {10, 4}, {5, null} and {2, 6} give sums 12 and 10, then
                // 12 / 10 through the money strategy.
                BigDecimal currSumDividend = (BigDecimal) value.get("sumDividend");
                BigDecimal currSumDivisor = (BigDecimal) value.get("sumDivisor");
                if (currSumDivisor != null && currSumDividend != null) {
                    sumDividend = sumDividend.add(currSumDividend);
                    sumDivisor = sumDivisor.add(currSumDivisor);
                }
            }

            // A zero dividend sum returns ZERO without calling the strategy. This also covers an
            // empty collection, where the divisor sum is zero too.
            if (sumDividend.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }

            return DecimalUtils.MATH_MONEY_STRATEGY.divide(sumDividend, sumDivisor);
        }
    }

    /**
     * Получение массивов сумм указанных полей для {@code Collection<Map<String, Comparable>>}
     * и вычисление процента.
     */
    public static class PercentAggregator implements CollectionAggregator<Map<String, Comparable<?>>, BigDecimal> {
        @Override
        public BigDecimal aggregate(Collection<Map<String, Comparable<?>>> values) {
            BigDecimal full = BigDecimal.ZERO;
            BigDecimal part = BigDecimal.ZERO;
            for (Map<String, Comparable<?>> value : values) {
                // Unlike SumAndDivideAggregator, each key is summed on its own, so a row with only
                // one key still adds to that total.
                BigDecimal currFull = (BigDecimal) value.get("full");
                BigDecimal currPart = (BigDecimal) value.get("part");
                if (currFull != null){
                    full = full.add(currFull);
                }
                if (currPart != null) {
                    part = part.add(currPart);
                }
            }
            // The result is a fraction, not multiplied by 100, rounded HALF_UP to four places:
            // part 1 over full 3 gives 0.3333. A full total that DecimalUtils.isNullOrZero rejects
            // gives ZERO instead of dividing.
            return DecimalUtils.isNullOrZero(full) ? BigDecimal.ZERO : part.divide(full, 4, RoundingMode.HALF_UP);
        }
    }

    /**
     * Получение массивов сумм указанных полей для {@code Collection<Map<String, Comparable>>}
     * и вычисление процента: (цена - базовая цена)/базовая цена.
     */
    public static class CostRatioAggregator implements CollectionAggregator<Map<String, Comparable<?>>, BigDecimal> {
        @Override
        public BigDecimal aggregate(Collection<Map<String, Comparable<?>>> values) {
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal cost = BigDecimal.ZERO;
            for (Map<String, Comparable<?>> value : values) {
                BigDecimal currFull = (BigDecimal) value.get("price");
                BigDecimal currBase = (BigDecimal) value.get("cost");
                if (currFull != null){
                    price = price.add(currFull);
                }
                if (currBase != null){
                    cost = cost.add(currBase);
                }
            }
            // Computes (price - cost) / cost at scale 4 with HALF_UP: price 120 and cost 100 give
            // 0.2000, and price 90 and cost 100 give -0.1000. A cost total that
            // DecimalUtils.isNullOrZero rejects returns ZERO.
            return DecimalUtils.isNullOrZero(cost) ? BigDecimal.ZERO : price.subtract(cost).divide(cost, 4, RoundingMode.HALF_UP);
        }
    }

    /**
     * Находит разность двух свёрток и возвращает как результат
     */
    public static class MinusAggregator implements CollectionAggregator<Map<String, Comparable<?>>, BigDecimal>{
        @Override
        public BigDecimal aggregate(Collection<Map<String, Comparable<?>>> values) {
            BigDecimal full = BigDecimal.ZERO;
            BigDecimal part = BigDecimal.ZERO;
            for (Map<String, Comparable<?>> value : values) {
                BigDecimal currFull = (BigDecimal) value.get("minuend");
                BigDecimal currPart = (BigDecimal) value.get("subtrahend");
                if (currFull != null) {
                    full = full.add(currFull);
                }
                if (currPart != null) {
                    part = part.add(currPart);
                }
            }
            // Missing keys count as zero, so rows {minuend 10, subtrahend 3} and {minuend 5} give
            // 15 - 3 = 12, and an empty collection gives 0.
            return full.subtract(part);
        }
    }
}
