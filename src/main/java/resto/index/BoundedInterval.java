/*
 * Interval criteria whose two ends must both be non-null values. The private constructor means
 * instances come only from the static factories, which differ only in the strictFrom and strictTo
 * flags they pass to IntervalCriteria.
 */
package resto.index;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class BoundedInterval<T extends Comparable> extends IntervalCriteria<T> {

    private BoundedInterval(@NotNull T from, boolean strictFrom, @NotNull T to, boolean strictTo) {
        super(from, strictFrom, to, strictTo);
    }

    @NotNull
    @Override
    public T getFrom() {
        // The inherited end is non-null because every factory takes both
        // ends as required arguments.
        return super.getFrom();
    }

    @NotNull
    @Override
    public T getTo() {
        return super.getTo();
    }

    public static <T extends Comparable<? super T>> BoundedInterval<T> open(@NotNull T from, @NotNull T to) {
        return new BoundedInterval<>(from, true, to, true);
    }

    public static <T extends Comparable<? super T>> BoundedInterval<T> leftOpen(@NotNull T from, @NotNull T to) {
        return new BoundedInterval<>(from, true, to, false);
    }

    public static <T extends Comparable<? super T>> BoundedInterval<T> rightOpen(@NotNull T from, @NotNull T to) {
        return new BoundedInterval<>(from, false, to, true);
    }

    public static <T extends Comparable<? super T>> BoundedInterval<T> closed(@NotNull T from, @NotNull T to) {
        return new BoundedInterval<>(from, false, to, false);
    }

    /**
     * Both ends are separate Date instances, each read from the clock when this is called.
     */
    public static BoundedInterval<Date> get() {
        return closed(new Date(), new Date());
    }
}
