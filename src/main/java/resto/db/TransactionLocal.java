/*
 * A value bound to the current transaction of an entity manager: it is dropped when the transaction
 * ends. Setting null is the same as remove.
 */
package resto.db;

public interface TransactionLocal<T> {

    T get();

    void set(T value);

    void remove();
}
