/*
 * Imports rows from a DataSource into cached entities, matching each row to an existing or new
 * entity by a key. importData reads rows until read returns null and skips blank ones. It trims
 * and validates the rest, then getOrCreateEntity looks the key up in a lazily built multimap of
 * existing entities, creating and indexing a new one when none matches. Each field importer whose
 * choice category is unset or selected then writes its value, postProcess runs, and the entity
 * manager saves the entity when persistence is automatic. Any runtime failure is rethrown naming
 * the row.
 */
package resto.transfer.csv;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.front.customer.Customer;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractImporter<T extends CachedEntity,
                                       K,
                                       A> extends CommonImportFormat<T, A> {

    private final RestoLogger logger = RestoLogger.getLogger(getClass());

    @Nullable
    private final Function<? super T, K> keyFunction;

    @NotNull
    private final EntityManager entityManager;

    /**
     * Built on first use by getIndex and kept for the importer's lifetime, so existing entities
     * are loaded once and later rows find entities created by earlier rows.
     */
    private Multimap<K, T> index;

    protected AbstractImporter(@NotNull Class<T> entityClass,
                               @NotNull Collection<FieldImporter<T, A>> format,
                               @Nullable Function<? super T, K> keyFunction,
                               @NotNull String title,
                               @NotNull String description,
                               @NonNls @NotNull String defaultFileName,
                               @NotNull EntityManager entityManager) {
        super(entityClass, title, description, defaultFileName, format);
        this.keyFunction = keyFunction;
        this.entityManager = entityManager;
    }

    @Nullable
    protected T getOrCreateEntity(Map<Field, String> data) {
        K key = getKey(data);
        T entity = getEntity(key);
        if (entity == null) {
            entity = createNewEntity(key, data);
            if (entity != null) {
                if (isAutoEntityManagerPersistence()) {
                    getEntityManager().mergeSaveOrUpdate(entity);
                }
                addEntityToIndex(key, entity);
            }
        }
        return entity;
    }

    /**
     * Добавляет сущность в индекс по ключу.
     *
     * @param key данный ключ
     * @param entity данная сущность
     */
    protected void addEntityToIndex(K key, T entity) {
        getIndex().put(key, entity);
    }

    private Multimap<K, T> getIndex() {
        if (index == null) {
            index = buildIndex();
        }
        return index;
    }

    @Nullable
    public T getEntity(K key) {
        Collection<T> entities = getIndex().get(key);
        if (entities.size() > 1) {
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerResources.Import_key_duplicated,
                    getEntityClass().getSimpleName(),
                    key));
        }
        return Iterables.getOnlyElement(entities, null);
    }

    protected abstract K getKey(Map<Field, String> data);

    @Nullable
    protected abstract T createNewEntity(K key,
                                         Map<Field, String> data);

    @Nullable
    protected Multimap<K, T> buildIndex() {
        //индексируем существующие сущности по ключу, если задана функция ключа
        return
            keyFunction != null
                ? ArrayListMultimap.create(
                    Multimaps.index(getExistingEntities(), keyFunction))
                : ArrayListMultimap.create();
    }

    @Nullable
    protected abstract Iterable<T> getExistingEntities();

    @Transactional
    @SuppressWarnings({"MethodWithMultipleLoops", "MethodWithMultipleReturnPoints"})
    @Override
    public @NotNull Collection<T> importData(DataSource dataSource,
                                             Map<String,
                                                 Object> choiceMap) {
        // A linked set keeps first-seen order and lists an entity once even when several rows
        // resolve to it.
        Collection<T> result = Sets.newLinkedHashSet();
        // Tells the source which fields to read; each row map is later looked up by the field
        // importers themselves.
        dataSource.setFields(getFormat());
        try {
            Map<Field, String> data = dataSource.read();
            while (data != null) {
                if (hasData(data)) {
                    data = preprocess(data);
                    checkData(data, choiceMap);
                    T object = getOrCreateEntity(data);
                    if (object != null) {
                        if (isAutoEntityManagerPersistence()) {
                            getEntityManager().updating(object);
                        }

                        // снимаем пометку deleted
                        if (object instanceof PersistedEntity) {
                            ((PersistedEntity) object).setDeleted(false);
                        }

                        // для покупателей должна быть снята пометка deleted
                        if (object instanceof Customer) {
                            ((Customer) object).setDeleted(false);
                        }

                        for (FieldImporter<T, A> fieldImporter : getFormat()) {
                            String choiceCategory = fieldImporter.getChoiceCategory();
                            String value;
                            String fieldName = fieldImporter.getName();
                            // A field tied to a choice category is applied only when its name is
                            // the one chosen for that category. For example, if choiceMap maps a
                            // category to "B", a field named "A" in that category is skipped.
                            if (choiceCategory == null || fieldName.equals(choiceMap.get(choiceCategory))) {
                                value = data.get(fieldImporter);
                            } else {
                                continue;
                            }
                            fieldImporter.updateObject(object, value, getAssistant(), data);
                        }
                        postProcess(object);
                        if (isAutoEntityManagerPersistence()) {
                            getEntityManager().mergeSaveOrUpdate(object);
                        }
                        result.add(object);
                    }
                }
                data = dataSource.read();
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including validation and duplicate-key errors, is rethrown as a
            // displayable error carrying the number of the row being read.
            throw DisplayableException.message(RestoServerResources.Import_error_on_row,
                    dataSource.itemNumber()).
                    cause(e);
        }
        return result;
    }

    protected @NotNull EntityManager getEntityManager() {
        return entityManager;
    }

    @Nullable
    public Function<? super T, K> getKeyFunction() {
        return keyFunction;
    }

    /**
     * True by default because CommonImportFormat.isTransactional returns true; when it is false,
     * this class makes no mergeSaveOrUpdate or updating calls.
     */
    public boolean isAutoEntityManagerPersistence() {
        return isTransactional();
    }

    protected void message(String message) {
        // Logs the message and keeps it for getMessages and getEscapedMessages.
        logger.info(message);
        messages.add(message);
    }

    /**
     * Hook run after all fields are written and before the final save; it does nothing by default.
     */
    protected void postProcess(@NotNull T object) {
    }
}
