/*
 * A collection aggregator applied to one value: a combined field computes itself with it from the
 * collapsed values of its sources, by an aggregator of named values (Aggregators.SumAndDivideAggregator
 * and the like).
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.CollectionAggregator;

public class CollectionAggregatorFunction<V, R> implements Function<V, R> {
    @NotNull
    private final CollectionAggregator<V, R> aggregator;

    public CollectionAggregatorFunction(@NotNull CollectionAggregator<V, R> aggregator) {
        this.aggregator = aggregator;
    }

    @Override
    public R apply(@Nullable V input) {
        return aggregator.aggregate(Collections.singletonList(input));
    }

    @Override
    public String toString() {
        return "aggregate(" + aggregator + ")";
    }
}
