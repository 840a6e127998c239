/*
 * Models an interval over Comparable values with an optional lower and upper bound, each either
 * strict (excluded) or inclusive, and answers membership, emptiness and overlap questions about
 * it. Instances are immutable, and the constructor stores a missing bound as strict, so equals and
 * hashCode treat all unbounded sides alike. Static factories build common shapes. intersection
 * combines two intervals bound by bound, and isEmpty and intersects work from its result. merge
 * sorts and coalesces overlapping intervals, and asPredicate wraps contains as a Guava Predicate.
 */
package resto.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

@SuppressWarnings({"unchecked", "unused"})
public class IntervalCriteria<T extends Comparable> {

  @Nullable
  private final T from;
  // True means from itself is excluded; always true when from is null.
  private final boolean strictFrom;
  @Nullable
  private final T to;
  private final boolean strictTo;

  // A null bound is stored as strict whatever flag is passed, so betweenInclusive(null, 5) and
  // lessThan(5, false) end up equal and share a hash code.
  public IntervalCriteria(@Nullable T from,
                          boolean strictFrom,
                          @Nullable T to,
                          boolean strictTo) {
    this.from = from;
    this.strictFrom = from == null || strictFrom;
    this.to = to;
    this.strictTo = to == null || strictTo;
  }

  public IntervalCriteria(IntervalCriteria<T> other) {
    this.from = other.getFrom();
    this.strictFrom = other.isStrictFrom();
    this.to = other.getTo();
    this.strictTo = other.isStrictTo();
  }

  @Nullable
  public T getFrom() {
    return from;
  }

  public boolean isStrictFrom() {
    return strictFrom;
  }

  @Nullable
  public T getTo() {
    return to;
  }

  public boolean isStrictTo() {
    return strictTo;
  }

  // Builds everything below the lower bound and flips its strictness: [5, ...) gives (..., 5), and
  // (5, ...) gives (..., 5]. Throws when there is no lower bound.
  public IntervalCriteria<T> leftComplement() {
    if (from == null) {
      throw new IllegalArgumentException(
          String.format("Cannot compute left complement of interval without left bound: %s", this));
    }

    return new IntervalCriteria<T>(null, false, from, !strictFrom);
  }

  // Mirror of leftComplement: (..., 9] gives (9, ...), and [..., 9) gives [9, ...). Throws when
  // there is no upper bound.
  public IntervalCriteria<T> rightComplement() {
    if (to == null) {
      throw new IllegalArgumentException(
          String.format("Cannot compute right complement of interval without right bound: %s", this));
    }

    return new IntervalCriteria<T>(to, !strictTo, null, false);
  }

  /**
   * Returns {@code true} if given {@code value} is within interval
   *
   * @param value value to check
   * @return {@code true} if given {@code value} is within interval
   */
  @SuppressWarnings("unchecked")
  public boolean contains(@NotNull T value) {
    // Only the bounds that exist are compared, and a null bound acts as minus or plus infinity, so
    // a fully unbounded interval accepts every value.
    if (from == null && to == null) {
      return true;
    } else if (from == null) {
      int result = value.compareTo(to);
      return strictTo ? result < 0 : result <= 0;
    } else if (to == null) {
      int result = value.compareTo(from);
      return strictFrom ? result > 0 : result >= 0;
    } else { // from != null && to != null
      // Example with [3, 7): value 7 is above from and then equal to to, so the strict upper bound
      // rejects it; value 3 equals from and is accepted because from is inclusive.
      int result = value.compareTo(from);
      if (result < 0) { // value < from
        return false;
      } else if (result == 0) { // value == from
        return !strictFrom;
      } else { // value > from
        result = value.compareTo(to);

        if (result > 0) { // value > to
          return false;
        } else if (result == 0) { // value == to
          return !strictTo;
        } else { // value < to
          return true;
        }
      }
    }
  }

  /**
   * Returns {@code true} if given {@code value} lies within {@code intervalCriteria}
   *
   * @param intervalCriteria interval criteria
   * @param value            value to check
   * @return {@code true} if given {@code value} lies within {@code intervalCriteria}
   */
  public static <T extends Comparable<? super T>> boolean contains(@NotNull IntervalCriteria<T> intervalCriteria, @NotNull T value) {
    return intervalCriteria.contains(value);
  }

  /**
   * Returns {@code true} if given criteria defines empty set of values, i.e. no value would be accepted by given criteria
   *
   * @param intervalCriteria criteria to check
   * @param <T>              type of compared values
   * @return {@code true} if given criteria defines empty set of values, i.e. no value would be accepted by given criteria
   */
  public static <T extends Comparable<? super T>> boolean isEmpty(IntervalCriteria<T> intervalCriteria) {
    // An interval missing either bound always admits some value, so it is never reported empty.
    if (intervalCriteria.from == null || intervalCriteria.to == null) {
      return false;
    } else {
      int r = intervalCriteria.from.compareTo(intervalCriteria.to);
      // Empty when the bounds cross, or when they meet and either side is strict: (5, 5] and [5,
      // 5) are empty, while [5, 5] holds just 5.
      return r > 0 || r == 0 && (intervalCriteria.strictFrom || intervalCriteria.strictTo);
    }
  }

  /**
   * Returns the intersection of two intervals; where bounds are equal, the stricter one is taken.
   *
   * @param criteria1 one range
   * @param criteria2 another range
   * @param <T>       type of compared values
   * @return intersection of the two intervals
   */
  public static <T extends Comparable<? super T>> IntervalCriteria<T> intersection(@NotNull IntervalCriteria<T> criteria1, @NotNull IntervalCriteria<T> criteria2) {
    // The result's lower bound is the larger of the two lower bounds, with null treated as minus
    // infinity so the other bound wins; strictness travels with the chosen bound, and of two equal
    // bounds the strict one is chosen.
    T resultFrom;
    boolean resultStrictFrom;
    // compute left bound
    if (criteria1.from == null ||
        criteria2.from != null && (criteria1.from.compareTo(criteria2.from) < 0
            || criteria1.from.compareTo(criteria2.from) == 0 && criteria2.strictFrom)) {
      resultFrom = criteria2.from;
      resultStrictFrom = criteria2.strictFrom;
    } else {
      resultFrom = criteria1.from;
      resultStrictFrom = criteria1.strictFrom;
    }

    // compute right bound
    T resultTo;
    boolean resultStrictTo;
    // The upper bound is the smaller of the two, with null acting as plus infinity. Example: [1,
    // 5) and (3, 8] give (3, 5).
    if (criteria1.to == null ||
        criteria2.to != null && (criteria1.to.compareTo(criteria2.to) > 0
            || criteria1.to.compareTo(criteria2.to) == 0 && criteria2.strictTo)) {
      resultTo = criteria2.to;
      resultStrictTo = criteria2.strictTo;
    } else {
      resultTo = criteria1.to;
      resultStrictTo = criteria1.strictTo;
    }

    return new IntervalCriteria<>(resultFrom, resultStrictFrom, resultTo, resultStrictTo);
  }

  /**
   * Tells whether given two intervals intersects.
   *
   * @param criteria1 {@code IntervalCriteria<T>} which is expected to be a filter against which the
   *                  other interval is checked
   * @param criteria2 {@code IntervalCriteria<T>} to check
   * @param <T>       {@code Comparable} template parameter
   * @return {@code true} if these two intervals overlap
   */
  public static <T extends Comparable<? super T>> boolean intersects(@NotNull IntervalCriteria<T> criteria1, @NotNull IntervalCriteria<T> criteria2) {
    // Intervals that only touch at a strict side do not intersect: [1, 3) and [3, 5] give [3, 3),
    // which isEmpty reports as empty.
    return !isEmpty(intersection(criteria1, criteria2));
  }

  //
  // factory methods
  //

  public static <T extends Comparable<? super T>> IntervalCriteria<T> betweenIncludingLower(@Nullable T min, @Nullable T max) {
    // Builds [min, max).
    return new IntervalCriteria<T>(min, false, max, true);
  }

    // Builds (min, max].
    public static <T extends Comparable<? super T>> IntervalCriteria<T> betweenIncludingHigher(@Nullable T min, @Nullable T max) {
        return new IntervalCriteria<T>(min, true, max, false);
    }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> betweenInclusive(@Nullable T min, @Nullable T max) {
    return new IntervalCriteria<T>(min, false, max, false);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> betweenExclusive(@Nullable T min, @Nullable T max) {
    return new IntervalCriteria<T>(min, true, max, true);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> greaterThan(T value) {
    return greaterThan(value, true);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> greaterOrEqualsThan(T value) {
    return greaterThan(value, false);
  }

  // The upper bound is null, so the strict flag passed for it is overridden by the constructor
  // anyway.
  public static <T extends Comparable<? super T>> IntervalCriteria<T> greaterThan(T value, boolean strict) {
    return new IntervalCriteria<>(value, strict, null, true);
  }


  public static <T extends Comparable<? super T>> IntervalCriteria<T> lessThan(T value) {
    return lessThan(value, true);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> lessOrEqualsThan(T value) {
    return lessThan(value, false);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> lessThan(T value, boolean strict) {
    return new IntervalCriteria<>(null, true, value, strict);
  }

  // Builds [value, value], which contains only values that compare equal to value.
  public static <T extends Comparable<? super T>> IntervalCriteria<T> point(T value) {
    return betweenInclusive(value, value);
  }

  public static <T extends Comparable<? super T>> IntervalCriteria<T> all() {
    return new IntervalCriteria<T>(null, true, null, true);
  }

  // Sorts the given list in place by lower bound and sweeps it once. Each interval is folded into
  // the running one while the running upper bound is past its lower bound, or equal to it with
  // either of the two inclusive, so (1, 3) and (3, 5) stay apart. A merged interval
  // keeps the running lower bound and takes the larger upper bound, each with its strictness (of
  // equal bounds, the inclusive one). Example: (1, 4), [3, 6], (8, 9) becomes (1, 6], (8, 9). A
  // missing bound acts as minus or plus infinity. A null list, or one with at most one element, is
  // returned as the same object.
  public static <T extends Comparable<? super T>> List<IntervalCriteria<T>> merge(List<IntervalCriteria<T>> intervals) {
    if (intervals == null || intervals.size() <= 1) {
      return intervals;
    }
    Collections.sort(intervals, Comparator.comparing((IntervalCriteria<T> o) -> o.from, Comparator.nullsFirst(Comparator.<T>naturalOrder()))
        .thenComparing(o -> o.strictFrom));
    List<IntervalCriteria<T>> result = new ArrayList<IntervalCriteria<T>>();
    IntervalCriteria<T> prev = intervals.get(0);
    for (int i = 1; i < intervals.size(); i++) {
      IntervalCriteria<T> curr = intervals.get(i);
        if (prev.to == null || curr.from == null || prev.to.compareTo(curr.from) > 0
            || prev.to.compareTo(curr.from) == 0 && !(prev.strictTo && curr.strictFrom)) {
          IntervalCriteria<T> upper = prev.to == null || curr.to != null && (prev.to.compareTo(curr.to) > 0 || prev.to.compareTo(curr.to) == 0 && !prev.strictTo) ? prev : curr;
          IntervalCriteria<T> merged = new IntervalCriteria<T>(prev.from, prev.strictFrom, upper.to, upper.strictTo);
          prev = merged;
        } else {
          result.add(prev);
          prev = curr;
        }
    }
    result.add(prev);
    return result;
  }

  /**
   * Returns a predicate over objects that determines whether those objects are within the given {@code criteria} and returns
   * {@code true} if so
   *
   * @param criteria {@link IntervalCriteria} to get predicate for
   * @param <T>      type of objects to be predicate check
   * @return a predicate over objects that determines whether those objects are within the given {@code criteria} and returns
   * {@code true} if so
   */
  public static <T extends Comparable<? super T>> Predicate<T> asPredicate(final IntervalCriteria<T> criteria) {
    // The predicate keeps a reference to criteria and calls contains on every apply.
    return value -> contains(criteria, value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IntervalCriteria<?> that = (IntervalCriteria<?>) o;

    // Strictness is normalized for null bounds, so two intervals unbounded on the same side
    // compare equal there whatever flags were originally passed.
    return Objects.equals(from, that.from)
        && Objects.equals(strictFrom, that.strictFrom)
        && Objects.equals(to, that.to)
        && Objects.equals(strictTo, that.strictTo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(from, strictFrom, to, strictTo);
  }

  @Override
  public String toString() {
    // Uses interval notation: [3, 7) for an inclusive 3 and a strict 7, (..., 7] when unbounded
    // below, and (..., ...) for all(). Date bounds are formatted with DateUtils.TIMESTAMP_FORMAT
    // and other values with their toString.
    StringBuilder sb = new StringBuilder();
    if (from == null) {
      sb.append("(...");
    } else {
      sb.append(strictFrom ? '(' : '[');

      if (from instanceof Date) {
        sb.append(DateUtils.TIMESTAMP_FORMAT.format(from));
      } else {
        sb.append(from);
      }
    }

    sb.append(", ");

    if (to == null) {
      sb.append("...)");
    } else {

      if (to instanceof Date) {
        sb.append(DateUtils.TIMESTAMP_FORMAT.format(to));
      } else {
        sb.append(to);
      }

      sb.append(strictTo ? ')' : ']');
    }

    return sb.toString();
  }
}
