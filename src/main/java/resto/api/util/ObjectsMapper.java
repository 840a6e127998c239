/*
 * Two-way mapper between a primary type A (usually a persisted entity) and a secondary type B
 * (usually its API DTO): factories of empty objects, copying in both directions, create-then-fill
 * conversions and Guava Function views of them. AbstractObjectsMapper implements the conversions.
 */
package resto.api.util;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

public interface ObjectsMapper<A, B> {

    @NotNull
    A createPrimary();

    @NotNull
    B createSecondary();

    @NotNull
    A createPrimary(B secondary);

    @NotNull
    B createSecondary(A primary);

    void copyForward(@NotNull A primary, @NotNull B secondary);

    void copyBackward(@NotNull B secondary, @NotNull A primary);

    Function<A, B> asForwardConvertFunction();

    Function<B, A> asBackwardConvertFunction();
}
