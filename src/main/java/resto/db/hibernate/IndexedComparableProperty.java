/*
 * Comparable column property whose comparisons, equality and IN are all built from
 * LiteralSimpleExpression and LiteralInExpression on the raw property name, instead of the
 * inherited criteria.
 */
package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexedComparableProperty<T extends Comparable<? super T>> extends ComparableProperty<T> {

    public IndexedComparableProperty(@NonNls String name) {
        super(name);
    }

    @Override
    public Criterion greaterOrEquals(@Nullable T value) {
        return new LiteralSimpleExpression(name, value, ">=");
    }

    @Override
    public Criterion greaterThan(@Nullable T value) {
        return new LiteralSimpleExpression(name, value, ">");
    }

    @Override
    public Criterion lessOrEquals(@Nullable T value) {
        return new LiteralSimpleExpression(name, value, "<=");
    }

    @Override
    public Criterion lessThan(@Nullable T value) {
        return new LiteralSimpleExpression(name, value, "<");
    }

    @Override
    public Criterion between(@Nullable T lower, boolean includeLow, @Nullable T higher, boolean includeHigh) {
        // Each bound picks an inclusive or strict comparison. With includeLow true and includeHigh
        // false, the result is name >= lower AND name < higher. Null bounds are passed straight to
        // the comparison methods rather than dropped.
        return Restrictions.and(includeLow ? greaterOrEquals(lower) : greaterThan(lower),
                includeHigh ? lessOrEquals(higher) : lessThan(higher));
    }

    @Override
    protected Criterion isStrictEqualTo(@NotNull T value) {
        return new LiteralSimpleExpression(name, value, "=");
    }

    @Override
    protected Criterion isStrictIn(Collection<? extends T> values) {
        // The values are copied into an array at call time.
        return new LiteralInExpression(name, values.toArray());
    }
}
