/*
 * Base for CSV exporters that turn stored entities into rows: each entity of type T expands into
 * zero or more items of type I, and every item becomes one row whose cells come from the fixed
 * list of FieldExporter columns. export announces the columns to the DataPresenter once, then
 * writes rows in entity order; subclasses supply the entities and the expansion. Extra request
 * parameters can be attached beforehand for subclasses to read.
 */
package resto.transfer.csv.export;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.transfer.csv.AbstractExchangeFormat;
import resto.transfer.csv.Field;
import resto.utils.Util;

/**
 * @param <T> тип данных, из которых формируется выгрузка
 * @param <I> тип элементов, выгружаемых в файл. Для простых классов выгрузки тип Т совпадает с типом I
 * @param <A> тип вспомогательного объекта
 */
public abstract class AbstractExporter<T extends CachedEntity, I, A> extends AbstractExchangeFormat<T, A> {

    private final EntityManager entityManager;

    @NotNull
    private final ImmutableList<FieldExporter<I, A>> format;
    /**
     * Контейнер для дополнительных параметров запроса на экспорт данных
     */
    @NotNull
    private final Map<String, String> requestParams = Maps.newHashMap();

    protected AbstractExporter(
            @NotNull Class<T> tClass,
            @NotNull Collection<FieldExporter<I, A>> format,
            @NotNull String title,
            @NotNull String description,
            @NonNls @NotNull String defaultFile,
            @NotNull EntityManager entityManager) {
        super(tClass, title, description, defaultFile);
        // The columns are copied into an immutable list, so later changes to the caller's
        // collection do not alter the exporter's format.
        this.format = ImmutableList.copyOf(format);
        this.entityManager = entityManager;
    }

    public void exportAll(final DataPresenter presenter) {
        export(getAllEntities(), presenter);
    }

    public void export(final Iterable<T> entities, final DataPresenter presenter) {
        // Columns must be set before the first write; an entity with three items produces three
        // rows, and one with none produces nothing.
        presenter.setFields(getFormat());
        for (T entity : entities) {
            for (I item : getExportableItems(entity)) {
                exportItem(item, presenter);
            }
        }
    }

    /**
     * экспорт одного экспортируемого объекта. обычно это просто одна строка.
     *
     * @param item      экспортируемый объект
     * @param presenter куда положить значения
     */
    protected void exportItem(I item, DataPresenter presenter) {
        final Map<Field, String> data = Maps.newHashMap();
        for (final FieldExporter<I, A> fieldExporter : getFormat()) {
            // Every column gets an entry in the row map; each value is passed through
            // Util.guardNull before it is stored.
            final String value = Util.guardNull(fieldExporter.getValue(item, getAssistant()));
            data.put(fieldExporter, value);
        }
        presenter.write(data);
    }

    /**
     * Список экспортируемых сущностей
     *
     * @return список
     */
    protected abstract Collection<T> getAllEntities();

    /**
     * Список экспортируемых объектов для данной исходной сущности
     *
     * @param t исходная сущность
     * @return список экспортируемых объектов
     */
    protected abstract Collection<I> getExportableItems(@NotNull T t);

    @NotNull
    public Collection<FieldExporter<I, A>> getFormat() {
        return format;
    }

    protected EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Добавляет дополнительные параметры запроса на экспорт данных
     *
     * @param params новые параметры
     */
    public void putRequestParams(@NotNull Map<String, String> params) {
        // New parameters merge into the existing ones, and a repeated key takes the newer value.
        this.requestParams.putAll(params);
    }

    /**
     * Параметры запроса на экспорт данных.
     *
     * @return неизменяемая карта параметров
     */
    @NotNull
    public Map<String, String> getRequestParams() {
        // Callers get a read-only view backed by the live map, so values added later through
        // putRequestParams show up in it.
        return Collections.unmodifiableMap(requestParams);
    }
}
