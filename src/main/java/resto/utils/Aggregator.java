/*
 * Folds values of type V one by one into a result of type R, starting from emptyValue().
 */
package resto.utils;

public interface Aggregator<V, R> {

    /**
     * The result with one more value folded in.
     */
    R aggregate(R result, V value);

    /**
     * The result for no values.
     */
    R emptyValue();
}
