/*
 * The XML form of entities (root tag "r", cached entities below the root as references) kept between
 * requests; an entity's XML is dropped when it changes.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

public interface XmlCache<T extends Entity> {

    /**
     * The XML of the entity written as the declared class.
     */
    @NotNull
    String get(@NotNull T entity, @NotNull Class<? super T> declaredClass);

    void remove(@NotNull T entity);
}
