/*
 * Addition on values of type T: a zero, sums, differences and negation.
 */
package resto.utils;

public interface AdditiveGroup<T> {

    T createZero();

    boolean isZero(T value);

    T add(T item1, T item2);

    T subtract(T minuend, T subtrahend);

    T negate(T value);
}
