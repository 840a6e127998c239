/*
 * Base for a value paired with an enabled flag, with the value supplied by subclasses through
 * getValue. The accessors differ only in what happens when the value is disabled: getStrict throws
 * NoSuchElementException, getOrThrow throws the supplied exception, getOrElse returns a fallback,
 * and getRaw ignores the flag.
 */
package resto.utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClass;

@DataClass
@MappedSuperclass
@ConverterGenerics
public abstract class Switchable<T> {
    protected final boolean enabled;

    @ConstructorWithoutArgs
    protected Switchable() {
        enabled = false;
    }

    protected Switchable(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    protected abstract T getValue();

    /**
     * Enabled does not imply non-null: an enabled instance holding a null value returns null here
     * and from getOrElse.
     */
    @Nullable
    public T getStrict() {
        if (!enabled) {
            throw new NoSuchElementException("Value is not enabled");
        }

        return getValue();
    }

    @Nullable
    public <X extends Throwable> T getOrThrow(@NotNull Supplier<? extends X> exceptionSupplier) throws X {
        if (!enabled) {
            throw exceptionSupplier.get();
        }

        return getValue();
    }

    @Nullable
    public T getOrElse(@Nullable T other) {
        return enabled ? getValue() : other;
    }

    @Nullable
    public T getOrElse(@NotNull Supplier<? extends T> supplier) {
        // The supplier is called only when the value is disabled.
        return enabled ? getValue() : supplier.get();
    }

    @Nullable
    public T getRaw() {
        return getValue();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void ifEnabled(@NotNull Consumer<? super T> consumer) {
        if (enabled) {
            consumer.accept(getValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing runtime classes means instances of different subclasses are never equal, even
        // with the same flag and value.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Switchable<?> that = (Switchable<?>) o;
        return enabled == that.enabled && Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue(), enabled);
    }

    @Override
    public String toString() {
        // For example, an enabled Integer 5 prints "Switchable<Integer> {5(enabled)}"; a null
        // value omits the type part.
        return String.format("Switchable%s {%s(%s)}",
                getValue() == null ? "" : "<" + getValue().getClass().getSimpleName() + ">",
                getValue(),
                enabled ? "enabled" : "disabled"
        );
    }
}
