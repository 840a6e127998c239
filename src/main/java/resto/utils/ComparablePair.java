/*
 * A pair ordered by its first element, then by its second; null sorts before any value. Both
 * elements must be Comparable with their own kind.
 */
package resto.utils;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField(convert = false)
public class ComparablePair<First, Second> extends Pair<First, Second> implements Comparable<ComparablePair<First, Second>> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Comparator<Object> ELEMENT_COMPARATOR =
            Comparator.nullsFirst((o1, o2) -> ((Comparable) o1).compareTo(o2));

    protected ComparablePair() {
    }

    public ComparablePair(@Nullable First first, @Nullable Second second) {
        super(first, second);
    }

    public ComparablePair(@NotNull Pair<First, Second> pair) {
        super(pair.getFirst(), pair.getSecond());
    }

    @Override
    public int compareTo(@NotNull ComparablePair<First, Second> other) {
        final int result = ELEMENT_COMPARATOR.compare(getFirst(), other.getFirst());
        return result != 0 ? result : ELEMENT_COMPARATOR.compare(getSecond(), other.getSecond());
    }
}
