/*
 * Keeps an index in which one data object can be filed under several hash keys at once, all
 * produced by a single function of the object. Adding and removing fan out over that key
 * collection, calling the inherited entry operations once per key. contains reports whether the
 * object is present under any of its keys. Storage, filtering and ordering within each key come
 * from AbstractIndexedView.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Indexed view of the collection in which each data object may be indexed under several hash keys
 *
 */
public class MultiIndexedView<TData, THashKey, TSearchKey extends Comparable<? super TSearchKey>, TId>
    extends AbstractIndexedView<TData, THashKey, TSearchKey, TId> {

  /**
   * A map from data object to collection of hash values
   */
  @NotNull
  protected final Function<? super TData, ? extends Collection<? extends THashKey>> hashKeyCollectionFunction;


  /**
   * @param name                         name of this view
   * @param hashKeyCollectionFunction         mapping from data object to collection of hash values
   * @param searchComparator             comparator with which search keys are compared
   * @param indexHashingStrategy         indexed hashing strategy
   */
  public MultiIndexedView(
      @NotNull String name,
      @NotNull Function<? super TData, ? extends Collection<? extends THashKey>> hashKeyCollectionFunction,
      @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
      Predicate<? super TData> dataPredicate,
      @NotNull Function<? super TData, ? extends TId> idFunction,
      @NotNull Comparator<? super TId> idComparator,
      @NotNull Function<? super TData, ? extends TSearchKey> searchKeyFunction,
      @NotNull Comparator<? super TSearchKey> searchComparator) {
    super(name, indexHashingStrategy, idFunction, idComparator, searchKeyFunction, searchComparator, dataPredicate, false);

    this.hashKeyCollectionFunction = hashKeyCollectionFunction;
  }

  @Override
  protected boolean addInternal(TData data) {
    boolean success = true;
    // The key function is applied again here on removal, so entries under keys it no longer
    // returns for this object are not touched by this method.
    final Collection<? extends THashKey> keys = hashKeyCollectionFunction.apply(data);
    // An object with no keys is simply not indexed, and that counts as success.
    if (keys == null || keys.isEmpty()) return true;
    for (THashKey hashKey : keys) {
      // The non-short-circuit &= keeps visiting every key after a failure, so the object is still
      // filed under the remaining keys, and the result is false if any single key failed.
      success&= addEntry(data, hashKey);
    }
    return success;
  }

  @Override
  protected boolean removeInternal(TData data) {
    boolean success = true;
    final Collection<? extends THashKey> keys = hashKeyCollectionFunction.apply(data);
    if (keys == null || keys.isEmpty()) return true;
    for (THashKey hashKey : keys) {
      success&= removeEntry(data, hashKey);
    }
    return success;
  }

  @Override
  public boolean contains(TData data) {
    final Collection<? extends THashKey> keys = hashKeyCollectionFunction.apply(data);
    // Unlike add, a null key collection yields false here, and an empty one also ends with false
    // because the loop finds nothing.
    if (keys == null) return false;
    for (THashKey hashKey : keys) {
      // A key is searched only if isIncluded accepts the pair, and the first key whose elements
      // hold data ends the search.
      if (isIncluded(data, hashKey)) {
        KeyedSortedSet<TData, TSearchKey> entries = getElements(hashKey);
        if (entries.getElements().contains(data)) {
          return true;
        }
      }
    }
    return false;
  }
}
