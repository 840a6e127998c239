/*
 * Orders data objects by a key taken through one function and breaks ties with an id taken through
 * another, each compared by its own comparator. Two objects compare as zero only when both key and
 * id tie, so objects sharing a key stay distinct in sorted collections. createEntityComparator
 * builds the common case: a field in natural order, then the entity's Guid.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Comparator;

import resto.db.Entity;
import resto.db.Guid;

public class KeyIdComparator<TData, TKey, TId> implements Comparator<TData> {

  private final Function<? super TData, ? extends TKey> keyFunction;
  private final Comparator<? super TKey> keyComparator;

  private final Function<? super TData, ? extends TId> idFunction;
  private final Comparator<? super TId> idComparator;


  public KeyIdComparator(Function<? super TData, ? extends TKey> keyFunction, Comparator<? super TKey> keyComparator, Function<? super TData, ? extends TId> idFunction, Comparator<? super TId> idComparator) {
    // These checks run only when the JVM has assertions enabled.
    assert keyFunction != null;
    assert keyComparator != null;
    assert idFunction != null;
    assert idComparator != null;

    this.keyFunction = keyFunction;
    this.keyComparator = keyComparator;
    this.idFunction = idFunction;
    this.idComparator = idComparator;
  }

  @Override
  public int compare(TData o1, TData o2) {
    // Keys are compared first, and ids are extracted only when the keys tie.
    int r = keyComparator.compare(keyFunction.apply(o1), keyFunction.apply(o2));
    return r != 0 ? r : idComparator.compare(idFunction.apply(o1), idFunction.apply(o2));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    KeyIdComparator that = (KeyIdComparator) o;

    // Equality and hashCode rely on the four collaborators' own equals and hashCode.
    return idComparator.equals(that.idComparator)
        && idFunction.equals(that.idFunction)
        && keyComparator.equals(that.keyComparator)
        && keyFunction.equals(that.keyFunction);
  }

  @Override
  public int hashCode() {
    int result = keyFunction.hashCode();
    result = 31 * result + keyComparator.hashCode();
    result = 31 * result + idFunction.hashCode();
    result = 31 * result + idComparator.hashCode();
    return result;
  }

  /**
   * The id comes from Entity.FUNCTION_ID and is ordered by the natural ordering of Guid.
   */
  public static <TEntity extends Entity, TField extends Comparable<TField>> KeyIdComparator<TEntity, TField, Guid> createEntityComparator(Function<TEntity, TField> fieldFunction) {
    return new KeyIdComparator<TEntity, TField, Guid>(
        fieldFunction, Ordering.<TField>natural(),
        Entity.FUNCTION_ID, Ordering.<Guid>natural());
  }
}
