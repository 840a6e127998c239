/*
 * Describes a filter over entity Guids. init fills it from the memory entity manager, either fully
 * or with new data only, and put adds single entities together with the loader they came through.
 * Lookups then ask whether the database might hold a Guid in the closed period for a given loader,
 * or whether it might hold an order or a return regardless of period. addFalsePositiveGuids
 * records Guids for which a lookup answered wrongly. clean drops entries for entities that are
 * absent from the closed period. Implementations decide how the per-loader data and the
 * false-positive list are stored.
 */
package resto.db.filter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.loaders.CachedEntityLoader;

public interface DbGuidsFilter {
    /**
     * Метод наполнения фильтра.
     *
     * @param entityManager Менеджер сущностей.
     * @param fullLoad Признак того, что нужно выполнить полную загрузку, а не
     *                 только загрузку новых данных.
     */
    void init(@NotNull AbstractMemoryEntityManager entityManager,
              boolean fullLoad);

    /**
     * Метод добавления Guid-а в фильтр.
     *
     * @param entity  Сущность.
     * @param loader  {@link CachedEntityLoader}, через который загружались данные.
     */
    void put(@NotNull CachedEntity entity, @NotNull CachedEntityLoader<? extends CachedEntity> loader);

    /**
     * Метод для проверки, есть ли сущность с указанным Guid-ом в соответствующей закрытой смене в БД.
     *
     * @param loader {@link CachedEntityLoader}, через который загружаются сущности, которые нужно проверить на присутствие в БД.
     * @param guid   Guid.
     */
    boolean dbMightContainInClosedPeriod(@NotNull CachedEntityLoader<? extends CachedEntity> loader, @NotNull Guid guid);

    /**
     * Метод для проверки, есть ли заказ или возврат с указанным Guid-ом в БД.
     * Заказы при этом не фильтруются по смене.
     *
     * @param guid   Guid.
     */
    boolean dbMightContainOrder(@NotNull Guid guid);

    /**
     * Метод для добавления Guid-ов в список ложных срабатываний в {@link resto.db.filter.DbGuidsFilter}.
     *
     * @param falsePositiveGuids Коллекция Guid-ов.
     */
    void addFalsePositiveGuids(@NotNull Collection<CachedEntity> falsePositiveGuids);

    /**
     * Метод для удаления из блума записей для сущностей, которые отсутствуют в закрытой смене.
     */
    void clean();
}
