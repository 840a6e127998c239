/*
 * Marks a wrapped value for the cached-entity cutoff strategy when it is converted.
 */
package resto.db;

/**
 * Обертка значения, аналогичная {@link ByValue}, которая сериализуется
 * со стратегией отсечения для кэшируемых сущностей.
 */

public class ByValueCachedEntity<T> extends BaseByValue<T> {

    public ByValueCachedEntity(T value) {
        super(value);
    }
}
