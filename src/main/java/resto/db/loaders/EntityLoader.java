/*
 * Declares the basic persistence operations for one entity type: save, update, merge, delete, and
 * fetch either one entity by class and id or all entities of a class. get may return null.
 */
package resto.db.loaders;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.Guid;

/**
 * Загрузчик сущностей: сохраняет, загружает и удаляет сущности.
 *
 * @see resto.db.loaders.CachedEntityLoader
 */
public interface EntityLoader<T extends Entity> {
  void save(@NotNull T data);

  void update(@NotNull T data);

  void delete(@NotNull T data);

  T updateOrMerge(@NotNull T data);

  void deleteIfExists(@NotNull T data);

  @Nullable
  T get(@NotNull Class<T> dataClass, @NotNull Guid id);

  Collection<T> getAll(@NotNull Class<T> dataClass);
}
