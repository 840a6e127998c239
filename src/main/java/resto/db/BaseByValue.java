/*
 * A base for wrappers holding one non-null value. The annotation sends every subclass through
 * ByValueConverter.Factory for XML conversion.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

@XMLConverterFactory(ByValueConverter.Factory.class)
abstract class BaseByValue<T> {

    /** Версия сохраненной сущности */
    @NotNull
    private final T value;


    protected BaseByValue(@NotNull T value) {
        this.value = value;
    }

    /** @return Загруженная версия сущности
     */
    @NotNull
    public T value() {
        return value;
    }

    @Override
    public String toString() {
        // Every subclass prints with the same "ByValue{...}" prefix.
        return String.format("ByValue{%s}", value);
    }
}
