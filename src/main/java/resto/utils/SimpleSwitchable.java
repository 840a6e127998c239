/*
 * An embeddable Switchable that stores its value directly in a field and is created through the
 * enabled and disabled factories.
 */
package resto.utils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClassEntityField;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
@ConverterGenerics
public class SimpleSwitchable<T> extends Switchable<T> {
    @Nullable
    private final T value;

    /**
     * A disabled instance still keeps its value, which getRaw returns.
     */
    public static <T> SimpleSwitchable<T> disabled(@Nullable T value) {
        return new SimpleSwitchable<>(value, false);
    }

    public static <T> SimpleSwitchable<T> enabled(@Nullable T value) {
        return new SimpleSwitchable<>(value, true);
    }

    /**
     * Needed for JPA instantiation. It yields a disabled instance with a null value, since the
     * superclass no-arg constructor sets enabled to false.
     */
    @ConstructorWithoutArgs
    protected SimpleSwitchable() {
        value = null;
    }

    private SimpleSwitchable(@Nullable T value, boolean enabled) {
        super(enabled);
        this.value = value;
    }

    @Nullable
    @Override
    protected T getValue() {
        return value;
    }
}
