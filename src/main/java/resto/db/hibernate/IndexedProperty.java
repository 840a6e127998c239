/*
 * Property of an indexed column whose equality and IN tests put the values into the SQL as literals
 * (AbstractLiteralExpression) instead of bound parameters, so the server can match them against
 * index statistics and filtered indexes.
 */
package resto.db.hibernate;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexedProperty<T> extends Property<T> {

    public IndexedProperty(@NonNls String name) {
        super(name);
    }

    @NotNull
    @Override
    public IndexedProperty<T> tableAlias(@NotNull String alias) {
        return new IndexedProperty<T>(tableAliasString(alias));
    }

    @NotNull
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        return super.isIn(PropertyValues.ofLegacy(values));
    }

    @SafeVarargs
    @NotNull
    public final Criterion isIn(T... values) {
        return isIn(Arrays.asList(values));
    }

    /**
     * Values not among the given ones. SQL "NOT (col IN (...))" is never true for NULL, so unless
     * null is among the values the NULL rows are added back: isNotIn(a, b) gives "not in (a, b) or
     * is null".
     */
    @NotNull
    public final Criterion isNotIn(@NotNull Collection<? extends T> values) {
        Criterion result = Restrictions.not(isIn(values));
        if (!values.contains(null)) {
            result = Restrictions.or(result, isNull());
        }
        return result;
    }

    @SafeVarargs
    @NotNull
    public final Criterion isNotIn(T... values) {
        return isNotIn(Arrays.asList(values));
    }

    @Override
    protected Criterion isStrictEqualTo(@NotNull T value) {
        return new LiteralSimpleExpression(name, value, "=");
    }

    @Override
    protected Criterion isStrictIn(Collection<? extends T> values) {
        return new LiteralInExpression(name, values.toArray());
    }
}
