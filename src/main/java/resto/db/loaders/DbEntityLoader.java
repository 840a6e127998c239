/*
 * Entity loader of the database mode, where entities are written to the database at once; it can
 * also save an entity or update it, whichever its presence in the database needs.
 */
package resto.db.loaders;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;

public interface DbEntityLoader<T extends Entity> extends EntityLoader<T> {

    T mergeSaveOrUpdate(@NotNull T entity);
}
