/*
 * Base for two-way mappers between a primary type A and a secondary type B: subclasses supply the
 * no-argument factories createPrimary() and createSecondary() plus copyForward and copyBackward,
 * and this class combines them into create-then-fill conversions and Guava Function views.
 */
package resto.api.util;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractObjectsMapper<A, B> implements ObjectsMapper<A, B> {
    @Override
    public @NotNull A createPrimary(B secondary) {
        final A primary = createPrimary();
        copyBackward(secondary, primary);
        return primary;
    }

    @Override
    public @NotNull B createSecondary(final A primary) {
        final B secondary = createSecondary();
        copyForward(primary, secondary);
        return secondary;
    }

    @Override
    public Function<A, B> asForwardConvertFunction() {
        // Each apply builds a new B through createSecondary, so results never share an instance;
        // the backward function mirrors this with createPrimary.
        return this::createSecondary;
    }

    @Override
    public Function<B, A> asBackwardConvertFunction() {
        return this::createPrimary;
    }
}
