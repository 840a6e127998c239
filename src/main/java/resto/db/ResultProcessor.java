/*
 * Processes one result handed over by the code that produced it.
 */
package resto.db;

@FunctionalInterface
public interface ResultProcessor<T> {

    void process(T result);
}
