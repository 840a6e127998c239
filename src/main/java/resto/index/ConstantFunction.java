/*
 * A function that gives the same value for every argument.
 */
package resto.index;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Build instances through create, since the constructor is private; the argument type X is
 * inferred at the call site, so create(0) can stand as a function from String, or from any other
 * type, to 0.
 */
public class ConstantFunction<X, T> implements Function<X, T> {

    @Nullable
    private final T constant;

    private ConstantFunction(@Nullable T constant) {
        this.constant = constant;
    }

    @NotNull
    public static <X, T> ConstantFunction<X, T> create(@Nullable T constant) {
        return new ConstantFunction<>(constant);
    }

    @Override
    public T apply(X input) {
        // The input is never read, so a null argument is accepted, and each call returns the same
        // object, null included.
        return constant;
    }

    @Override
    public String toString() {
        return "ConstantFunction{" + constant + "}";
    }
}
