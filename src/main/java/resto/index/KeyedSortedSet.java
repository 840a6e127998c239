/*
 * One partition of an index: records kept sorted by a search key taken from each record, and
 * searchable by an interval of keys. first() and last() give null on an empty set.
 */
package resto.index;

import java.util.SortedSet;

import org.jetbrains.annotations.Nullable;

public interface KeyedSortedSet<TData, TKey extends Comparable<? super TKey>> {

    boolean add(TData data);

    boolean remove(TData data);

    int size();

    boolean isEmpty();

    void clear();

    /**
     * The records, in search key order.
     */
    SortedSet<TData> getElements();

    SortedSet<TData> searchRange(IntervalCriteria<TKey> keyCriteria);

    @Nullable
    TData first();

    @Nullable
    TData last();
}
