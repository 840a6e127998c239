/*
 * Keeps data objects in a TreeSet ordered by an extracted key, with an id as tie-breaker, and
 * answers key-range queries given as IntervalCriteria. A range search builds private StubEntry
 * markers that sort just before or just after every element sharing a bound key. It passes them as
 * bounds to headSet, tailSet or subSet and wraps the result with CollectionsUtil.createSnapshot.
 * The stubs serve only as bounds and are never added.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;

import resto.utils.collect.CollectionsUtil;

public class TreeKeyedSortedSet<TData, TId, TKey extends Comparable<? super TKey>> implements KeyedSortedSet<TData, TKey> {

  private final NavigableSet<TData> elements;
  
  /**
   * Stub entry used to define bounds for intervals in search
   */
  private static final class StubEntry<TKey> {
    /**
     * compareResult sets the stub's place among elements with an equal key: -1 puts it before all
     * of them, 1 after.
     */
    private final TKey key;
    private final int compareResult;

    private StubEntry(TKey key, int compareResult) {
      this.key = key;
      this.compareResult = compareResult;
    }

    public TKey getKey() {
      return key;
    }

    public int getCompareResult() {
      return compareResult;
    }
  }
  
  public TreeKeyedSortedSet(final Function<? super TData, ? extends TId> idFunction,
                            final Comparator<? super TId> idComparator,
                            final Function<? super TData, ? extends TKey> keyFunction,
                            final Comparator<? super TKey> keyComparator) {

    // note that both order of the TreeSet elements and equality are controlled by comparator argument in the call below
    Comparator<TData> entryComparator = (o1, o2) -> {

        TKey key1;
        if (o1 instanceof StubEntry) {
          key1 = ((StubEntry<TKey>) o1).key;
        } else {
          key1 = keyFunction.apply(o1);
        }

        TKey key2;
        if (o2 instanceof StubEntry) {
          key2 = ((StubEntry<TKey>) o2).key;
        } else {
          key2 = keyFunction.apply(o2);
        }

        int r = keyComparator.compare(key1, key2);
        if (r != 0) {
          return r;
        }

        // treat stub entries to be less or greater than any other concrete element in
        // set depending on the comparison return code
        if (o1 instanceof StubEntry) {
          return ((StubEntry<TKey>) o1).compareResult;
        }

        if (o2 instanceof StubEntry) {
          // Negated because the stub is the second argument here: with compareResult -1, the
          // element compares as greater than the stub.
          return -((StubEntry<TKey>) o2).compareResult;
        }

        TId id1 = idFunction.apply(o1);
        TId id2 = idFunction.apply(o2);
        return idComparator.compare(id1, id2);
      };

    elements = newSortedSet(entryComparator);
  }

  /**
   * @param comparator comparator for elements in TreeSet
   * @param <TData>    data type
   * @return newly created TreeSet
   */
  public static <TData> NavigableSet<TData> newSortedSet(final Comparator<TData> comparator) {
    return Sets.newTreeSet(comparator);
  }

  @Override
  public boolean add(TData data) {
    return elements.add(data);
  }

  @Override
  public boolean remove(TData data) {
    return elements.remove(data);
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public SortedSet<TData> getElements() {
    return CollectionsUtil.createSnapshot(elements);
  }

  @Override
  public SortedSet<TData> searchRange(final IntervalCriteria<TKey> keyCriteria) {
    return searchRangeUnchecked(keyCriteria);
  }

    @Override
    public TData first() {
        // Returns null on an empty set instead of letting NavigableSet.first or last throw
        // NoSuchElementException.
        return elements.isEmpty() ? null : elements.first();
    }

    @Override
    public TData last() {
        return elements.isEmpty() ? null : elements.last();
    }

    @Override
  public void clear() {
    elements.clear();
  }

  @Override
  public String toString() {
    return elements.toString();
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  private SortedSet<TData> searchRangeUnchecked(final IntervalCriteria<TKey> intervalCriteria) {

    TKey keyFrom = intervalCriteria.getFrom();
    TKey keyTo = intervalCriteria.getTo();

    if (keyFrom == null && keyTo == null) {
      // unbounded search returns a snapshot of the whole set
      return CollectionsUtil.createSnapshot(elements);
    }

    // Crossed or degenerate bounds go straight to an empty read-only set, before any stub is
    // built.
    if (IntervalCriteria.isEmpty(intervalCriteria)) {
      return Collections.unmodifiableSortedSet(new TreeSet<TData>());
    }

    // search range with defined bounds
    TData entryFrom = keyFrom != null ?
        (TData) new StubEntry<TKey>(keyFrom, intervalCriteria.isStrictFrom() ? 1 : -1) : null;
    // A strict upper bound gets -1, so elements whose key equals keyTo sort after the stub and are
    // excluded; an inclusive bound gets 1, so they are kept. The lower stub uses the opposite
    // signs.
    TData entryTo = keyTo != null ?
        (TData) new StubEntry<TKey>(keyTo, intervalCriteria.isStrictTo() ? -1 : 1) : null;

    // Example: with keys 3, 5, 5, 7, criteria [5, 7) give stubs (5, -1) and (7, -1), and subSet
    // returns the two 5s. Criteria (5, 7] give stubs (5, 1) and (7, 1) and return only 7.
    final SortedSet<TData> result;
    if (keyFrom == null) {
      result = CollectionsUtil.createSnapshot(elements.headSet(entryTo));
    } else if (keyTo == null) {
      result = CollectionsUtil.createSnapshot(elements.tailSet(entryFrom));
    } else {
      result = CollectionsUtil.createSnapshot(elements.subSet(entryFrom, entryTo));
    }
    return result;
  }
}
