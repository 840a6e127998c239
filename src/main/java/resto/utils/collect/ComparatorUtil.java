/*
 * Comparators over Comparable values that are typed loosely, for code that holds such values as
 * Object or raw Comparable.
 */
package resto.utils.collect;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class ComparatorUtil {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Comparator<Object> NATURAL_NULLS_FIRST =
            Comparator.nullsFirst((o1, o2) -> ((Comparable) o1).compareTo(o2));

    private ComparatorUtil() {
    }

    /**
     * Natural order of Comparable values; null before any value.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Comparator<T> naturalNullsFirst() {
        return (Comparator<T>) NATURAL_NULLS_FIRST;
    }
}
