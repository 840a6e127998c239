/*
 * A Pair whose two elements share one type, adding swap, element-wise transform and an ordering.
 */
package resto.utils;

import com.google.common.base.Function;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.collect.ComparatorUtil;

public class SymmetricPair<T> extends Pair<T,T> implements Comparable<SymmetricPair<T>> {

    public SymmetricPair(@Nullable T first, @Nullable T second) {
        super(first, second);
    }

    public SymmetricPair<T> swap() {
        return new SymmetricPair<>(getSecond(), getFirst());
    }

    /**
     * Applies the function to both elements, first and then second.
     */
    public <R extends Comparable<?>> SymmetricPair<R> transform(Function<T,R> function) {
        return new SymmetricPair<>(function.apply(getFirst()), function.apply(getSecond()));
    }

    @Override
    public int compareTo(@NotNull SymmetricPair<T> o) {
        // Orders by the first element, and by the second only on a tie. Elements are cast to
        // Comparable, so a pair of non-comparable values throws ClassCastException here.
        Comparator<Comparable<?>> ordering = ComparatorUtil.naturalNullsFirst();
        int cmp = ordering.compare((Comparable<?>) this.getFirst(), (Comparable<?>) o.getFirst());
        if (cmp == 0) {
            cmp = ordering.compare((Comparable<?>) this.getSecond(), (Comparable<?>) o.getSecond());
        }
        return cmp;
    }
}
