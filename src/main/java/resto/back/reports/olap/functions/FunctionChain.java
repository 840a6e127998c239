/*
 * Applies two functions one after the other: the second one gets the result of the first.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionChain<F, M, T> implements Function<F, T> {
    @NotNull
    private final Function<F, ? extends M> first;
    @NotNull
    private final Function<? super M, T> second;

    public FunctionChain(@NotNull Function<F, ? extends M> first, @NotNull Function<? super M, T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public T apply(@Nullable F input) {
        return second.apply(first.apply(input));
    }

    @Override
    public String toString() {
        return second + "(" + first + ")";
    }
}
