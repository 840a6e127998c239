/*
 * Internal consistency checks that throw AssertionError when broken: no duplicate elements, and
 * comparators that are transitive on a given set of elements.
 */
package resto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RestoAssert {

    private RestoAssert() {
    }

    public static void assertNoDuplicates(@NotNull Collection<?> elements) {
        final Set<Object> seen = new HashSet<>();
        for (Object element : elements) {
            if (!seen.add(element)) {
                throw new AssertionError(String.format("Duplicate element %s in %s", element, elements));
            }
        }
    }

    /**
     * Checks, on every pair and triple of the elements, that the comparator is antisymmetric
     * (compare(a, b) = -compare(b, a)) and transitive (a <= b and b <= c give a <= c, with equality
     * kept when both are equal).
     */
    public static <T> void assertComparatorTransitive(@NotNull Comparator<? super T> comparator, @NotNull Collection<? extends T> elements) {
        final List<T> list = new ArrayList<>(elements);
        for (T a : list) {
            for (T b : list) {
                final int ab = Integer.signum(comparator.compare(a, b));
                if (ab != -Integer.signum(comparator.compare(b, a))) {
                    throw new AssertionError(String.format("Comparator %s is not antisymmetric for %s and %s", comparator, a, b));
                }
                if (ab > 0) {
                    continue;
                }
                for (T c : list) {
                    final int bc = Integer.signum(comparator.compare(b, c));
                    if (bc > 0) {
                        continue;
                    }
                    final int ac = Integer.signum(comparator.compare(a, c));
                    if (ac > 0 || (ab == 0 && bc == 0 && ac != 0)) {
                        throw new AssertionError(String.format("Comparator %s is not transitive for %s, %s and %s", comparator, a, b, c));
                    }
                }
            }
        }
    }
}
