/*
 * Holds at most one element behind the KeyedSortedSet interface, for an index where each key may
 * appear only once. The single field `element` is both the whole content and the state every
 * method reads: `add` fills it, `remove` and `clear` empty it, and the query methods turn it into
 * a zero- or one-element sorted set ordered by `keyFunction`.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;
import resto.utils.Functions;

public class UniqueKeyedSortedSet<TData, TKey extends Comparable<? super TKey>> implements KeyedSortedSet<TData, TKey> {

    @NotNull
    private final Function<? super TData, ? extends TKey> keyFunction;
    @Nullable
    private TData element;

    public UniqueKeyedSortedSet(@NotNull Function<? super TData, ? extends TKey> keyFunction) {
        this.keyFunction = keyFunction;
    }

    @Override
    public boolean add(@NotNull TData data) {
        // Adding an element equal to the stored one is a no-op that returns false. Any other
        // element while one is stored throws, so the stored element is never replaced silently.
        if (element != null) {
            if (element.equals(data)) {
                return false;
            } else {
                throw Exceptions.illegalState("Unique constraint violation for %s and %s", element, data);
            }
        }
        element = data;
        return true;
    }

    @Override
    public boolean remove(@NotNull TData data) {
        // Calling `equals` on the argument rather than on the field means an empty set simply
        // returns false, with no null check needed.
        if (data.equals(element)) {
            element = null;
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        return (element == null) ? 0 : 1;
    }

    @Override
    public SortedSet<TData> getElements() {
        return singletonSet(element);
    }

    private SortedSet<TData> singletonSet(TData data) {
        // Each call builds a new tree set ordered by the extracted key and wraps it unmodifiable,
        // so callers cannot change the set's contents through the result.
        SortedSet<TData> set = Sets.newTreeSet(Functions.transformComparator(keyFunction));
        if (data != null) {
            set.add(data);
        }
        return Collections.unmodifiableSortedSet(set);
    }

    @Override
    public SortedSet<TData> searchRange(IntervalCriteria<TKey> keyCriteria) {
        // The element is returned only when its key falls inside the criteria; otherwise the
        // result is an empty sorted set.
        TData result = (element != null &&
                IntervalCriteria.contains(keyCriteria, keyFunction.apply(element))) ? element : null;
        return singletonSet(result);
    }

    @Nullable
    @Override
    public TData first() {
        return element;
    }

    @Nullable
    @Override
    public TData last() {
        return element;
    }

    @Override
    public void clear() {
        element = null;
    }

    @Override
    public boolean isEmpty() {
        return element == null;
    }
}
