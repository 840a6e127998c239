/*
 * Holds the results of aggregate projections, keyed by the TypedProjection that produced them, so
 * get returns each value already cast to that projection's type. Equality and hashing depend only
 * on the stored map.
 */
package resto.db.hibernate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * Набор результатов (AGGREGATE FUNCTIONS) по заданным постановкам (TypedProjection)
 */
public class CriteriaResult {

    /**
     * LinkedHashMap keeps insertion order, so getValues and toString list projections in the order
     * they were stored. A repeated put replaces the value but keeps the original position.
     */
    private final Map<TypedProjection<?>, Object> values = new LinkedHashMap<TypedProjection<?>, Object>();

    // Modification

    public <T> void transformPut(TypedProjection<T> projection, List<Object> columns) {
        // The projection converts the raw row columns into its own type before the value is
        // stored.
        put(projection, projection.transformResult(columns));
    }

    public <T> void put(TypedProjection<T> projection, T value) {
        values.put(projection, value);
    }

    // Query interface

    public boolean contains(TypedProjection<?> projection) {
        return values.containsKey(projection);
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Nullable
    public <T> T get(TypedProjection<T> projection) {
        // Checks the key rather than the value, so a stored null comes back as null, while an
        // absent projection throws.
        if (!contains(projection)) {
            throw Exceptions.illegalArgument("Projection was not included in result: %s", projection);
        }
        return (T) values.get(projection);
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Nullable
    public <T> T get(TypedProjection<T> projection, @Nullable T defaultValue) {
        // The default applies only when the projection is absent; a stored null still comes back
        // as null.
        if (!contains(projection)) return defaultValue;
        return (T) values.get(projection);
    }

    public Map<TypedProjection<?>, Object> getValues() {
        // Read-only view over the live map, so later puts show through it.
        return Collections.unmodifiableMap(values);
    }

    // Object's overridden methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CriteriaResult)) return false;

        CriteriaResult that = (CriteriaResult) o;
        return values.equals(that.values);

    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
