/*
 * Turns entities into EntitiesUpdateItem records carrying each entity's id, ClassResolver name,
 * XML from XMLConverter, deleted flag and revision. One constructor resolves class names, orders
 * the classes with the foreign-keys helper and loads all copies or only non-deleted copies of
 * each. The other loads entities by Guid. build walks the loaded entities in that order,
 * optionally skipping those not newer than a revision, and in deep mode follows reflected fields
 * to emit referenced entities as well. Reflected field lists are cached per class in a static map
 * shared by all copiers, while visited ids are tracked per instance.
 */
package resto.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesUpdateItem;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.metadata.ClassResolver;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;

/**
 * Полная копия сущностей.
 */
public class EntityCopier {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Кэш для хранения полей классов, являющихся дата-классами.
     */
    private static Map<Class<?>, List<Field>> cachedEntityFields = Maps.newLinkedHashMap();

    private final Collection<CachedEntity> entities = Sets.newLinkedHashSet();
    /**
     * Holds the ids of entities whose fields have already been walked in deep mode; an id here is
     * neither emitted again as a referenced entity nor walked again. The map lives as long as the
     * copier, so a second build on the same instance emits no deep entities for ids walked by the
     * first.
     */
    private final Map<Guid, CachedEntity> cache = Maps.newHashMap();

    private boolean deep = false;

    public EntityCopier(List<String> classNames, boolean deep, boolean includeDeleted) {
        this.deep = deep;
        List<Class<? extends PersistedEntity>> classes = new ArrayList<Class<? extends PersistedEntity>>();
        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        for (String className : classNames) {
            try {
                classes.add(classResolver.forName(className));

            } catch (Exception ex) {
                throw RestoException.rethrow(ex);
            }
        }
        // Classes are ordered before loading, so the entities enter the set grouped by class in
        // the helper's order.
        RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper().sortPersistedClasses(classes, true);
        for (Class<? extends PersistedEntity> cls : classes) {
            if (includeDeleted)
                entities.addAll(RestoServiceLocator.get(EntityManager.class).getAllCopy(cls));
            else
                entities.addAll(RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(cls));
        }
    }

    /**
     * Entities are looked up as PersistedEntity by id, in the given order. build skips any null
     * entry, so a lookup that yields null produces no item.
     */
    public EntityCopier(List<Guid> ids, boolean deep) {
        this.deep = deep;
        for (Guid id : ids) {
            entities.add(RestoServiceLocator.get(EntityManager.class).get(PersistedEntity.class, id));
        }
    }

    public List<EntitiesUpdateItem> build() {
        return build(-1);
    }

    public List<EntitiesUpdateItem> build(int revisionFrom) {
        List<EntitiesUpdateItem> result = Lists.newArrayListWithExpectedSize(entities.size());
        for (CachedEntity entity : entities) {
            if (entity == null || omitByRevision(revisionFrom, entity))
                continue;
            result.add(EntitiesUpdateItem.newItemNotNullXml(
                    entity.getId(),
                    RestoServiceLocator.get(ClassResolver.class).getName(entity.getClass()),
                    XMLConverter.INSTANCE.getXml(entity),
                    entity instanceof PersistedEntity && ((PersistedEntity)entity).isDeleted(),
                    entity.getRevision()
            ));
            // Referenced entities are added right after their referrer's own item. They are not
            // checked against revisionFrom. A root is emitted even if it already went out as
            // another entity's reference, because only the deep path consults cache.
            if (deep) {
                addDeepEntities(result, entity);
            }
        }
        return result;
    }

    private boolean omitByRevision(int revisionFrom, CachedEntity entity) {
        // A non-positive revisionFrom disables filtering; otherwise only strictly greater
        // revisions survive. For example, with revisionFrom 10 an entity at revision 10 is omitted
        // and one at 11 is kept.
        return revisionFrom > 0 && entity.getRevision() <= revisionFrom;
    }

    /**
     * Получение полей класса - наследника CachedEntity
     *
     * @param cls класс, поля которого будут возвращены
     * @return список полей класса
     */
    private static synchronized List<Field> getCachedEntityFields(Class<?> cls) {
        // The starting class is kept because cls is reassigned while climbing the hierarchy, and
        // the cache must be keyed by the class the caller passed.
        Class<?> originalClass = cls;
        if (cachedEntityFields.containsKey(cls)) {
            return cachedEntityFields.get(cls);
        }
        List<Field> allFields = Lists.newArrayList();

        // Перебирает всех наследников Entity, находящихся выше данного класса и добавляет
        // все поля этих классов в список.
        while (Entity.class.isAssignableFrom(cls)) {
            allFields.addAll(Arrays.asList(cls.getDeclaredFields()));
            cls = cls.getSuperclass();
        }

        List<Field> dataClassField = Lists.newArrayList();

        // Возвращает поля - наследники класса CachedEntity
        for (Field field : allFields) {
            Class<?> cl = field.getType();
            // Игнорирует примитивные типы, статические и помеченные аннотацией Transient
            if (cl.isPrimitive() || Modifier.isStatic(field.getModifiers())
                    || field.getAnnotation(Transient.class) != null) {
                continue;
            }

            // Проверяет непосредственно классы
            if (CachedEntity.class.isAssignableFrom(cl)) {
                dataClassField.add(field);
                continue;
            }

            // Проверяет элементы дженерики
            GenericType gth = GenericType.of(field.getGenericType());
            Type[] types = gth.getActualTypeArguments();

            if (types == null) {
                continue;
            }

            for (Type t : types) {
                if (t instanceof Class) {
                    if (CachedEntity.class.isAssignableFrom((Class) t)) {
                        dataClassField.add(field);
                    }
                }

            }


        }
        cachedEntityFields.put(originalClass, dataClassField);
        return dataClassField;
    }

    /**
     * Добавление всех дата-классов, содержещихся в текущем классе, в список обновляемых сущностей
     *
     * @param list   список сущностей, из которых формируется итоговый обменный документ
     * @param entity текущая сущность
     */
    private void addDeepEntities(List<EntitiesUpdateItem> list, CachedEntity entity) {
        if (cache.containsKey(entity.getId())) {
            return;
        }
        // The id is recorded before the fields are walked, so a reference cycle, such as two
        // entities pointing at each other, stops at the second visit.
        cache.put(entity.getId(), entity);

        for (Field field : getCachedEntityFields(entity.getClass())) {
            try {
                // Добавляет поля, являющиеся непосредственно дата-классами
                if (TypesUtil.isDataClass(field.getType())) {
                    field.setAccessible(true);
                    Object obj = field.get(entity);
                    addCachedEntity(list, obj);
                } else {
                    GenericType gth = GenericType.of(field.getGenericType());
                    Type[] types = gth.getActualTypeArguments();

                    if (types == null) {
                        continue;
                    }
                    // Добавляет поля, содержащиеся в дженериках
                    for (Type t : types) {
                        field.setAccessible(true);
                        // The same value is read once per type argument, and only Collection
                        // values are walked, so a Map field's contents are not followed. Repeated
                        // passes add nothing, because cache filters ids already seen.
                        Object value = field.get(entity);

                        if (value instanceof Collection) {
                            for (Object obj : (Collection) value) {
                                addCachedEntity(list, obj);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one field is only logged at debug level and the walk moves on, so
                // entities behind that field are left out without notice.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Some error occured", e);
                }
            }
        }
    }

    /**
     * Добавление дата-класса в спиcok обновляемых сущностей
     *
     * @param list список сущностей, из которых формируется итоговый обменный документ
     * @param obj  добавляемый объект
     */
    private void addCachedEntity(List<EntitiesUpdateItem> list, Object obj) {
        // Null and non-entity values are ignored. The item is added before recursing, and
        // addDeepEntities then records the id, so an entity reached by several paths is emitted
        // once.
        if (obj instanceof CachedEntity) {
            CachedEntity cachedValue = (CachedEntity) obj;
            if (cache.containsKey(cachedValue.getId())) {
                return;
            }
            list.add(EntitiesUpdateItem.newItemNotNullXml(
                    cachedValue.getId(),
                    RestoServiceLocator.get(ClassResolver.class).getName(cachedValue.getClass()),
                    XMLConverter.INSTANCE.getXml(cachedValue),
                    cachedValue instanceof PersistedEntity && ((PersistedEntity) cachedValue).isDeleted(),
                    cachedValue.getRevision()
            ));
            addDeepEntities(list, cachedValue);
        }
    }
}
