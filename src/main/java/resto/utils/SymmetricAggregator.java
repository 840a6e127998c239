/*
 * An aggregator whose values and result have the same type, so a fold can start from the first
 * value instead of emptyValue().
 */
package resto.utils;

public interface SymmetricAggregator<T> extends Aggregator<T, T> {
}
