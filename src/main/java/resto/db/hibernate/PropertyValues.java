/*
 * Holds the optional value set for `Property.isIn`, where null means the filter is off. Any other
 * input becomes an ordered, duplicate-free, unmodifiable copy. All factories build it the same
 * way, except `ofNull`, which returns one shared instance.
 */
package resto.db.hibernate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public final class PropertyValues<T> {

    /**
     * A single raw instance serves every type, because it holds no values.
     */
    private static final PropertyValues NULL_FILTER = new PropertyValues<Object>(null);

    @Nullable
    private final Set<T> values;

    private PropertyValues(@Nullable Collection<T> values) {
        // The copy keeps first-seen order and drops duplicates, so [b, a, b] becomes [b, a]; later
        // changes to the caller's collection are not seen.
        this.values = values == null ? null : Collections.unmodifiableSet(new LinkedHashSet<T>(values));
    }

    @NotNull
    static <TAny> PropertyValues<? extends TAny> ofNull() {
        //noinspection unchecked
        return NULL_FILTER;
    }

    @NotNull
    static <TAny> PropertyValues<? extends TAny> ofPart(@Nullable Collection<? extends TAny> values) {
        return new PropertyValues<>(values);
    }

    @NotNull
    static <TAny> PropertyValues<? extends TAny> ofLiteral(@Nullable Collection<? extends TAny> values) {
        return new PropertyValues<>(values);
    }

    @NotNull
    static <TEnum extends Enum<TEnum>> PropertyValues<? extends TEnum> ofEnum(@Nullable Collection<? extends TEnum> enumValues) {
        return new PropertyValues<>(enumValues);
    }

    @Deprecated
    @NotNull
    static <TAny> PropertyValues<? extends TAny> ofLegacy(@Nullable Collection<? extends TAny> values) {
        return new PropertyValues<>(values);
    }

    @Nullable
    public Set<T> getValues() {
        return values;
    }

    @NotNull
    public Set<T> getValuesStrict() {
        // Throws for a disabled filter instead of returning null, so callers needing concrete
        // values fail early.
        if (values == null)
            throw RestoException.format("Filter is disabled or skipped");
        return values;
    }

}
