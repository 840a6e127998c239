/*
 * Holds the wrapped entities to import and the names describing the import, and hands them to a
 * subclass's importEntities. That subclass can report each created, updated, deleted or failed
 * entity as a user event. importData resolves elementType to a class through ClassResolver before
 * delegating, so elementType must be set first. The three-argument fireImportEntityIfNeeded
 * derives the entity type names from elementType and a shared name mapping, then defers to the
 * full form. The full form sends nothing when fireImportMessages is false.
 */
package resto.transfer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassResolver;
import resto.event.BackEvents;
import resto.event.UserEventBuilder;

@DataClass
public abstract class EntityImporter<TEntity extends PersistedEntity> {

    /**
     * Тип объектов загруженных данных.
     *
     * например: скидки, Категории промо-ценообразования и т.д.
     */
    private String transferType;

    /**
     * Имя типа загруженных данных.
     *
     * например: Скидки, Категории промо-ценообразования
     */
    private String transferTypeName;

    /**
     * Признак необходимости пересылать сообщения, котоыре отображаются
     * Конфигу
     */
    private boolean fireImportMessages = true;

    /**
     * Имя типа данных в которым будут преобразованы загруженные данные.
     */
    private String elementType;

    /**
     * Элементы импортируемые из файла
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ArrayList<ByValue<TEntity>> entitiesToImport = Lists.newArrayList();

    /**
     * Произвести импорт данных
     *
     * @throws Exception
     */
    public void importData(boolean markNotImportedAsDeleted) throws Exception {
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        // The resolved class and the entitiesToImport list itself, not a copy, are passed to the
        // subclass, with the flag unchanged.
        importEntities(resolver.<TEntity>forName(elementType), entitiesToImport, markNotImportedAsDeleted);
    }

    /**
     * Импортирует переданные элементы
     */
    protected abstract void importEntities(Class<TEntity> entity, List<ByValue<TEntity>> importEntities, boolean markNotImportedAsDeleted);

    /**
     * Рассылает требуемые сообщения после окончания обновления
     *
     * @param importActionType действие
     * @param importTypeName   название типа загруженных данных
     * @param entityType       тип импортируемой сущности
     * @param entityTypeName   название импортируемых сущностей
     * @param entityId         id  импортируемой сущности
     * @param entityName       имя импортируемой сущности
     */
    protected void fireImportEntityIfNeeded(
            ImportActionType importActionType,
            String importTypeName,
            String entityType,
            String entityTypeName,
            Guid entityId,
            String entityName) {
        // With messages switched off, nothing is built or fired. Each of the four listed action
        // types maps to its own event name, and a null action type makes the switch throw
        // NullPointerException.
        if (fireImportMessages) {
            String action = "";
            switch (importActionType) {
                case ENTITY_CREATED:
                    action = "entityCreated";
                    break;
                case ENTITY_UPDATED:
                    action = "entityUpdated";
                    break;
                case ENTITY_DELETED:
                    action = "entityDeleted";
                    break;
                case ENTITY_IMPORT_FAILED:
                    action = "entityImportFailed";
                    break;
            }
            // All five attributes are set on every event, whatever their values, before it is
            // fired through BackEvents.
            UserEventBuilder builder = new UserEventBuilder(action);
            builder.setAttribute("entityName", entityName);
            builder.setAttribute("importTypeName", importTypeName);
            builder.setAttribute("entityType", entityType);
            builder.setAttribute("entityTypeName", entityTypeName);
            builder.setAttribute("entityId", entityId);
            BackEvents.fireEvent(builder.getEvent());

        }
    }

    /**
     * Рассылает требуемые сообщения после окончания обновления
     *
     * @param importActionType действие
     * @param entityId         id  импортируемой сущности
     * @param entityName       имя импортируемой сущности
     */
    protected void fireImportEntityIfNeeded(ImportActionType importActionType, Guid entityId, String entityName) {
        // Unlike the full form, this overload resolves elementType and reads the mapping even when
        // messages are off. The class's simple name becomes entityType and its mapped display name
        // becomes entityTypeName; a simple name absent from the mapping is used for both.
        // transferTypeName is sent as importTypeName.
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        String simpleName = resolver.<TEntity>forName(elementType).getSimpleName();
        Map<String, String> mapping = getClassNameMapping();
        String className;
        if (mapping.containsKey(simpleName)) {
            className = mapping.get(simpleName);
        } else {
            className = simpleName;
        }
        fireImportEntityIfNeeded(importActionType, transferTypeName, simpleName, className, entityId, entityName);
    }

    private static Map<String, String> classNameMapping = null;

    private static synchronized Map<String, String> getClassNameMapping() {
        if (classNameMapping == null) {
            // The mapping is fetched once from the service locator under the class lock and kept
            // unmodifiable for all importers. If the service yields null, unmodifiableMap throws
            // NullPointerException and the field stays null, so the next call tries again.
            @SuppressWarnings("unchecked") Map<String, String> mapping = RestoServiceLocator.getInstance().getService(Map.class, "classNameMapping");
            classNameMapping = Collections.unmodifiableMap(mapping);
        }
        return classNameMapping;
    }

}
