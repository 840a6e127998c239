/*
 * Creates a new object of type T on each call.
 */
package resto.utils;

@FunctionalInterface
public interface Factory<T> {

    T create();
}
