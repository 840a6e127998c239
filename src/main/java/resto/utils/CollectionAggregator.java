/*
 * Aggregates a whole collection of values of type V into one result of type R.
 */
package resto.utils;

import java.util.Collection;

public interface CollectionAggregator<V, R> {

    R aggregate(Collection<V> values);
}
