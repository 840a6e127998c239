/*
 * A wrapper that stores a copy of an entity by value, together with static factories for wrapping.
 */
package resto.db;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Обертка для хранения сущности-копии сущности, в момент сохранения поля
 *
 * @param <T> Тип хранимой сущности
 */
public class ByValue<T> extends BaseByValue<T> {

    public ByValue(T value) {
        super(value);
    }


    @Contract("null -> null")
    @Nullable
    public static <T> ByValue<T> nullSafeWrap(@Nullable T value) {
        // Lets nullable fields stay null instead of holding an empty wrapper, which the
        // constructor does not allow.
        return value != null ? wrap(value) : null;
    }

    /**
     * Оборачиваем значение в ByValue контейнер
     */
    @NotNull
    public static <T> ByValue<T> wrap(@NotNull T value) {
        return new ByValue<>(value);
    }

    /** Делает глубокое клонирование значения и оборачивает его
     */
    @NotNull
    public static <T> ByValue<T> deepCloneAndWrap(T value) {
        // The copy is made through XMLConverter with the cached-entity cutoff strategy. Later
        // changes to the original therefore do not reach the wrapped value.
        return new ByValue<>(XMLConverter.INSTANCE.deepClone(value, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), false, false));
    }
}
