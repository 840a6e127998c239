/*
 * Hash code and equality of objects given from outside the objects, for hashed collections that
 * must not use the objects' own hashCode/equals.
 */
package resto.utils.collect;

public interface ObjectHashingStrategy<T> {

    int computeHashCode(T object);

    boolean areEqual(T o1, T o2);
}
