/*
 * Hands out two shared Guava orderings that compare values by their own compareTo and place nulls
 * first or last. Each call returns the same cached instance, cast to the caller's type.
 */
package resto.utils.collect;

import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;

public class OrderingUtil {
  private static final Ordering<?> NATURAL_NULLS_FIRST = Ordering.natural().nullsFirst();
  private static final Ordering<?> NATURAL_NULLS_LAST  = Ordering.natural().nullsLast();
  
  private OrderingUtil() {
  }

  /**
   * The unchecked cast holds because the natural ordering only calls compareTo on its arguments
   * and keeps no per-type state.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public static <C extends Comparable> Ordering<C> naturalNullsFirst() {
    return (Ordering<C>) NATURAL_NULLS_FIRST;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <C extends Comparable> Ordering<C> naturalNullsLast() {
    return (Ordering<C>) NATURAL_NULLS_LAST;
  }
}
