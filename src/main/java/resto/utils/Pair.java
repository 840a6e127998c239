/*
 * Holds two nullable values immutably and compares pairs by value: equal only when the runtime
 * classes match and both elements are equal, with two nulls counting as equal. The hash combines
 * element hashes with multiplier 29, and the static Function factories expose the getters as Guava
 * functions.
 */
package resto.utils;

import com.google.common.base.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Simple two value structure
 *
 * @param <First>  - type of first value
 * @param <Second> - type of second value
 */
@SuppressWarnings({"unused", "QuestionableName"})
@DataClassEntityField(convert = false)
public class Pair<First, Second> {

  @Nullable
  private final First first;

  @Nullable
  private final Second second;

  // Leaves both values null; being protected, only subclasses and classes in this package can call
  // it.
  @SuppressWarnings("unused")
  protected Pair() {
    this.first = null;
    this.second = null;
  }

  public Pair(@Nullable First first, @Nullable Second second) {
    this.first = first;
    this.second = second;
  }

  @Nullable
  public First getFirst() {
    return first;
  }

  @NotNull
  public First getFirstStrict() {
    // Throws NullPointerException when the first value is absent, instead of returning null.
    return Objects.requireNonNull(first);
  }

  @Nullable
  public Second getSecond() {
    return second;
  }

  @NotNull
  public Second getSecondStrict() {
    return Objects.requireNonNull(second);
  }

  /**
   * Static factory method for pair creation, helps to avoid construction like:
   * <code>
   * new Pair<List<Double>, List<Double>>();
   * </code>
   */
  public static <First, Second> Pair<First, Second> create(@Nullable First first,
                                                           @Nullable Second second) {
    return new Pair<>(first, second);
  }

  @NotNull
  public static <First, Second> Function<Pair<First, Second>, First> functionFirst() {
    // Returns a Guava Function rather than java.util.function.Function, for use with Guava's
    // transform helpers.
    return Pair::getFirst;
  }

  @NotNull
  public static <First, Second> Function<Pair<First, Second>, Second> functionSecond() {
    return Pair::getSecond;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes keeps equals symmetric, so a subclass instance never equals a plain
    // Pair with the same values.
    if (o == null || getClass() != o.getClass()) return false;

    Pair<?, ?> pair = (Pair<?, ?>) o;

    return com.google.common.base.Objects.equal(this.first, pair.first)
            && com.google.common.base.Objects.equal(this.second, pair.second);
  }

  @Override
  public int hashCode() {
    int result = first != null ? first.hashCode() : 0;
    // For element hashes 1 and 2 the result is 29 * 1 + 2 = 31; a pair of two nulls hashes to 0.
    result = 29 * result + (second != null ? second.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Null elements print as "null", giving for example "[a, null]".
    return "[" + first + ", " + second + "]";
  }
}
