/*
 * Defines what exporters can ask of an export context. It supplies external keys for persisted
 * entities as strings or integers, optionally under an ExportNotFoundBehavior, and the description
 * and external system type of an entity's mapping. It also answers whether a key exists for a
 * class, whether writeoff orders are exported, and which conception applies. Key, mapping and
 * conception queries are marked nullable, so callers must handle null. EntityExportContext
 * implements the integer forms by parsing the string forms.
 */
package resto.transfer;

import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.db.PersistedEntity;

/**
 * Контекст для экспорта.
 *
 */
public interface ExportContext {

    /**
     * Возвращает первый внешний ключ соответствующий объекту.
     *
     * @param entity объект для которого запрашивается внешний ключ.
     * @return первый внешний ключ соответствующий объекту.
     */
    @Nullable
    String getExternalKey(PersistedEntity entity);

    /**
     * Возвращает первый внешний ключ соответствующий объекту.
     * Ключ приводится к Integer.
     *
     * @param entity объект для которого запрашивается внешний ключ.
     * @return первый внешний ключ соответствующий объекту, приведенный к Integer.
     */
    @Nullable
    Integer getIntegerExternalKey(PersistedEntity entity);

    /**
     * Возвращает внешний ключ соответствующий объекту.
     *
     * @param entity объект для которого запрашивается внешний ключ.
     * @param notFoundBehavior стратегия поиска первого внешнего ключа
     * @return первый внешний ключ соответствующий объекту.
     */
    @Nullable
    String getExternalKey(PersistedEntity entity, ExportNotFoundBehavior notFoundBehavior);

    /**
     * Возвращает внешний ключ соответствующий объекту.
     * Ключ приводится к Integer.
     *
     * @param entity объект для которого запрашивается внешний ключ.
     * @param notFoundBehavior стратегия поиска первого внешнего ключа
     * @return первый внешний ключ соответствующий объекту.
     */
    @Nullable
    Integer getIntegerExternalKey(PersistedEntity entity, ExportNotFoundBehavior notFoundBehavior);

    /**
     * Возвращает описание первого внешнего ключа соответствующего объекту.
     *
     * @param entity объект для которого запрашивается информация по внешнему ключу.
     * @return описание первого внешнего ключа соответствующего объекту или <code>null</code> -
     * если для объекта не задан внешний ключ.
     */
    @Nullable
    String getMappingDescription(PersistedEntity entity);

    /**
     * Возвращает название системы, использующей внешний ключ.
     *
     * @param entity объект для которого запрашивается информация по внешнему ключу.
     * @return название системы, использующей внешний ключ.
     */
    @Nullable
    String getMappingExternalType(PersistedEntity entity);

    /**
     * Возвращает признак, определяющий существует ли внешний ключ.
     *
     * @param cls         класс объекта для которого проверяется наличие внешнего ключа.
     * @param externalKey значение внешнего ключа.
     * @param <T>         тип объектов.
     * @return признак, определяющий существует ли внешний ключ.
     */
    <T extends PersistedEntity> boolean existExternalKey(Class<T> cls, String externalKey);

    /**
     * Возвращает признак, определяющий нужно ли отслеживать и выгружать списания заказов
     *
     * @return true -- нужно отслеживать списания заказов, иначе false
     */
    boolean exportWriteoffOrders();

    /**
     * Возвращает концепцию
     */
    @Nullable
    Conception getConception();



    /**
     * EntityExportContext leaves this method to its subclasses, as it does getExternalKey and
     * getConception, so each concrete context must supply it.
     */
    boolean isRKeeper();
}
