/*
 * Wraps an existing Property so that its isIn accepts raw values: each collection is passed
 * through PropertyValues.ofLegacy before it reaches the superclass isIn. The three factories all
 * build the same wrapper around a given property, and tableAlias keeps the wrapper type, so an
 * aliased property still has these methods. Both varargs overloads turn their arguments into a
 * list and call the collection overloads. isNotIn builds on isIn by negating it and, unless null
 * is among the values, also matches rows where the property is NULL.
 */
package resto.db.hibernate;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Property для которых задан явный список возможных значений.
 */
public class PropertyValuesAllowedRaw<T> extends Property<T> {

    protected PropertyValuesAllowedRaw(@NonNls String name) {
        super(name);
    }

    protected PropertyValuesAllowedRaw(@NotNull Property<? super T> property) {
        super(property);
    }

    /**
     * @see #ofOptionalProperty(Property)
     */
    @NotNull
    public static <T> PropertyValuesAllowedRaw<T> ofOlapProperty(@NotNull Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property);
    }

    /**
     * Создание свойства, для которого {@link #isIn(Collection)} принимает сырые значения.
     */
    @NotNull
    public static <T> PropertyValuesAllowedRaw<T> ofOptionalProperty(@NotNull Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property);
    }

    @Deprecated
    @NotNull
    public static <T> PropertyValuesAllowedRaw<T> ofLegacy(@NotNull Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property);
    }

    @Override
    @NotNull
    public PropertyValuesAllowedRaw<T> tableAlias(@NotNull String alias) {
        // Wraps the result of tableAliasString in this class, so the aliased property keeps the
        // raw isIn and isNotIn rather than the superclass versions.
        return new PropertyValuesAllowedRaw<>(tableAliasString(alias));
    }

    @NotNull
    @SuppressWarnings("deprecation")
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        // values may be null here; it goes unchanged to PropertyValues.ofLegacy.
        final @NotNull Criterion result = super.isIn(PropertyValues.ofLegacy(values));
        return result;
    }

    @SafeVarargs
    public final Criterion isIn(T... values) {
        // A call with no arguments gives an empty list, which goes through the same path as an
        // empty collection.
        return isIn(Arrays.asList(values));
    }

    public final Criterion isNotIn(@NotNull Collection<? extends T> values) {
        // In SQL, NOT (col IN (...)) is never true when col is NULL, so this negation alone would
        // drop NULL rows.
        Criterion result = Restrictions.not(isIn(values));
        // values must not be null. A collection whose contains(null) throws, such as one built by
        // Set.of, also fails here.
        if (!values.contains(null)) {
            // Adds the NULL rows back, so isNotIn(1, 2) gives "not in (1, 2) or is null". When
            // null is among the values, no such branch is added.
            result = Restrictions.or(result, isNull());
        }
        return result;
    }

    @SafeVarargs
    public final Criterion isNotIn(T... values) {
        return isNotIn(Arrays.asList(values));
    }

}
