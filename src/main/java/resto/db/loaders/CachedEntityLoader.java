/*
 * Declares the contract for loaders of cached entities. It extends EntityLoader's persistence
 * calls with loading by date interval, lookup by criterion, index maintenance, revision decisions
 * and checks on whether an entity may leave memory. The default methods build database id filters
 * from getDataClass and each entity's id. They also make preloading required exactly when the
 * loader is not cacheable.
 */
package resto.db.loaders;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.log4j.LoggingMultiMap;

/**
 * Загрузчик кэшируемых сущностей.
 *
 * @see resto.db.loaders.EntityLoader
 */
public interface CachedEntityLoader<T extends CachedEntity> extends EntityLoader<T> {
  void init(Class<T> dataClass, boolean verBased);

  int loadMaxRevision();

  /**
   * Загружает сущность конкретного типа.
   */
  @Nullable
  <S extends T> S load(Class<S> dataClass, Guid id, @Nullable DateInterval interval);

  /**
   * Загружает все сущности.
   */
  Collection<T> loadAll(DateInterval interval, UpdatableConversionContext context);

  Map<Guid, T> allocateAll(DateInterval interval);

  Class<? extends T> getDataClass();

  boolean acceptsClass(Class<?> dataClass);

  boolean isUpdateClientsOfType(String dataType);

  <S extends T> Collection<S> findAll(Class<S> dataClass, Criterion criterion, String key, UpdatableConversionContext contextProvider);

  boolean isInInterval(T data, IntervalCriteria<Date> interval);

  void addToIndexes(T data, boolean forEmulator);

  void removeFromIndexes(T data);

  boolean isCachedInMemory(T data);

  /**
   * Можно ли выгружать из памяти?
   * @param data сущность
   * @param updatesHandledTime  время, до которого загруженные изменения уже учтены
   * @return можно выгрузить
   */
  boolean canBeUnloaded(@NotNull T data, @NotNull Date updatesHandledTime);

  /**
   * Возвращает список id сущностей для фильтрации запросов к БД.
   */
  default List<Guid> loadIdsForDbGuidsFilter(@NotNull Session hibernateSession) {
    //noinspection unchecked
    return hibernateSession.createCriteria(getDataClass())
        .setProjection(Entity.ID.value())
        .list();
  }

  /**
   * Возвращает ID для фильтрации запросов к БД.
   *
   * @return ID сущности
   */
  @Nullable
  default Guid getGuidForDbGuidsFilter(@NotNull T data) {
    // Returns the entity's own id, matching loadIdsForDbGuidsFilter, which projects the id column
    // of getDataClass.
    return data.getId();
  }

  /**
   * Chooses how the revision advances for an entity. existingEntity may be null, while the
   * affecting and embedded multimaps are always supplied.
   */
  @NotNull
  RevisionIncrementMode getRevisionIncrementMode(@NotNull T currentEntity,
                                                 @Nullable ByValue<T> existingEntity,
                                                 @NotNull LoggingMultiMap<String, CachedEntity> affectingTypes,
                                                 @NotNull LoggingMultiMap<String, CachedEntity> embeddedTypes);

  void onLoadingFinished();

  boolean isCacheable();
  /**
   * Returns false by default, so full caching applies only where an implementation overrides this.
   */
  default boolean isFullyCacheable() {
    return false;
  }
  /**
   * Preloading is required exactly when isCacheable is false, unless an implementation overrides
   * this.
   */
  default boolean isPreloadRequired() {
    return !isCacheable();
  }

  /**
   * Does nothing by default, for loaders that keep no internal caches.
   */
  default void clearInternalCaches() {}
}
