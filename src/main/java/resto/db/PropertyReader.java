/*
 * Reads the value of one property from an object.
 */
package resto.db;

public interface PropertyReader<T, E> {

    T getValue(E object);
}
