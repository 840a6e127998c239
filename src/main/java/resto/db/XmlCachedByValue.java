/*
 * Value wrapper around a cached entity, built through wrap for a known non-null entity or through
 * nullSafeWrap, which returns null for null instead of wrapping it.
 */
package resto.db;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Обертка по значению для кешируемой сущности. */
public class XmlCachedByValue<T extends CachedEntity> extends ByValue<T> {

    /**
     * Performs no null check of its own; nullSafeWrap is the path for entities that may be null.
     */
    public XmlCachedByValue(T value) {
        super(value);
    }

    /**
     * Wraps the value, or returns null for null.
     * @param value to wrap
     * @return wrapped value
     * @param <T>Type of entity
     */
    @Contract("null -> null")
    @Nullable
    public static <T extends CachedEntity> XmlCachedByValue<T> nullSafeWrap(@Nullable T value) {
        return value != null ? wrap(value) : null;
    }
    @NotNull
    public static <T extends CachedEntity> XmlCachedByValue<T> wrap(@NotNull T value) {
        return new XmlCachedByValue<>(value);
    }
}
