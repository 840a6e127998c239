/*
 * Static helpers for persisting, cloning and inspecting entities, plus count summaries for logs
 * and messages. The save and update paths first check that they run inside the RestoExecutor
 * context. They then look up the stored instance through the EntityManager by the value's class
 * and id, and either save the passed value or copy its updatable fields into the stored instance.
 * Every path re-points nested references at managed instances. Cloning, reference resolution and
 * deep initialization all go through XMLConverter with a cutoff strategy that limits how far the
 * entity graph is walked. The format and log methods reduce entity collections to per-class
 * counts.
 */
package resto.core;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultiset;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.log4j.Level;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.EntitiesCutoffStrategies;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.loaders.LazyInitializingProxy;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;

public class EntityUtil {

    /**
     * Orders entities by the natural order of their Guid, taken through getIdSafe, so a null
     * entity maps to a null key.
     */
    public static final Comparator<? super Entity> ENTITY_BY_ID_COMPARATOR = Ordering.natural().onResultOf(
            EntityUtil::getIdSafe);

    /**
     * The class holds only static members and is never instantiated.
     */
    private EntityUtil() {}

    /**
     * Returns the stored instance when one exists with the same class and id, after copying the
     * updatable fields into it; otherwise it saves and returns the passed value itself. Callers
     * must use the returned object, not container.value(), because the two can differ.
     */
    public static <T extends PersistedEntity> T saveOrUpdateEntity(ByValue<T> container) {
        // Every public save or update path asserts the executor context before it touches the
        // EntityManager.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        T originalEntity = getOriginalEntity(container);
        if (originalEntity != null) {
            updateEntity(container, originalEntity);
            return originalEntity;
        } else {
            return saveEntity(container);
        }
    }

    /**
     * Прямое сохранение
     */
    public static <T extends PersistedEntity> T saveEntity(ByValue<T> container) {
        // Entities reached from the value are swapped for managed instances before save(), so the
        // saved graph points at stored objects rather than detached copies.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        T entity = container.value();
        resolveReferences(entity);
        entity.save();
        return entity;
    }


    /**
     * Strict form of saveOrUpdateEntity: a value whose id is not stored causes an
     * IllegalArgumentException naming its class and id, and nothing is saved.
     */
    public static <T extends PersistedEntity> T updateEntity(ByValue<T> container) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        T originalEntity = getOriginalEntity(container);
        if (originalEntity == null) {
            T value = container.value();
            throw Exceptions.illegalArgument("Entity class %s with given id %s not found ",
                    value.getClass().getName(), value.getId());
        }
        updateEntity(container, originalEntity);
        return originalEntity;
    }

    /**
     * The order matters here: initialize the lazy parts of both objects, call updating(), copy the
     * fields, resolve references, and only then call update(). The copy may bring in detached
     * nested entities, and they are resolved before update() sees them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends PersistedEntity> void updateEntity(ByValue<T> container,
            @NotNull T originalEntity) {
        T entity = container.value();
        ClassMetaData<T> classMetaData =
                (ClassMetaData<T>) ClassMetaData.getMetaData(entity.getClass());
        // The metadata check runs before anything is changed, so an entity class with no
        // @Updatable fields throws IllegalStateException and leaves the stored instance untouched.
        if (classMetaData.hasUpdatableFields()) {
            ensureInitialized(originalEntity, entity); // некоторые поля originalEntity могут быть лениво загружены -
            // инициализируем их все до копирования
            originalEntity.updating();
            classMetaData.shallowCopy(entity, originalEntity, false);
            // Resolution runs on the target after the copy, because the copied references come
            // from the detached value.
            resolveReferences(originalEntity);
            originalEntity.update();
        } else {
            throw Exceptions.illegalState("Entity class %s doesn't contain any field declared as @Updatable",
                    entity.getClass().getName());
        }
    }

    /**
     * Returns null when the EntityManager has no entity of the value's runtime class with that id.
     * The cast matches that class, because the lookup key is the same class.
     */
    @Nullable
    public static <T extends PersistedEntity> T getOriginalEntity(ByValue<T> container) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        //noinspection unchecked
        return (T) entityManager.get(container.value().getClass(), container.value().getId());
    }

    /**
     * Сделать глубокую копию объекта from, используя правила вырезания графа сущностей (обычные правила), не меняя идентификаторы сущностей
     *
     * @param from - существующий объект, глубоко клонируем именно его
     * @return - возвращаемый объект - глубокая копия from
     */
    @Nullable
    @Contract("!null->!null")
    public static <T> T deepClone(@Nullable T from) {
        // With newGuids false the copy keeps every entity id. With onlyResolveReferences false the
        // graph is really copied, down to the by-value cached-entity cutoff.
        boolean newGuids = false;
        boolean onlyResolveReferences = false;
        return XMLConverter.INSTANCE
                .deepClone(from, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), newGuids, onlyResolveReferences);
    }

    /**
     * Сделать глубокую копию объекта from, используя правила вырезания графа сущностей (обычные правила),
     * Каждая сущность получит новый идентификатор
     *
     * @param from - существующий объект, глубоко клонируем именно его
     * @return - возвращаемый объект - глубокая копия from
     */
    public static <T> T deepCloneWithNewIds(T from) {
        // Same walk as deepClone, but newGuids true gives each copied entity a fresh id, so the
        // copy can be saved beside the source.
        boolean newGuids = true;
        boolean onlyResolveReferences = false;
        return XMLConverter.INSTANCE
                .deepClone(from, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), newGuids, onlyResolveReferences);
    }

    /**
     * Рекурсивному обходу заменит во всех графом все сущности их экземплярами из Entity Manager
     *
     * @param object объект, для которого нужно сделать разрешение ссылок
     */
    public static void resolveReferences(Object object) {
        // Source and target are the same object, and onlyResolveReferences is true. The conversion
        // therefore rewrites references in place through a context backed by the current
        // EntityManager instead of building a new graph.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
        boolean newGuids = false;
        boolean onlyResolveReferences = true;
        XMLConverter.INSTANCE
                .deepCloneCopy(object, object, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), context, newGuids, onlyResolveReferences);
    }

    /**
     * Скопировать все данные из одного объекта в другой используя правила вырезания графа сущностей (обычные
     * правила). Для этого метода to и from должны быть однотипными или один из них должен быть подклассом другого
     *
     * @param from объект, данные из которого клонируем
     * @param to   объект, куда клонируем
     */
    public static <T> void deepClone(T from, T to) {
        // Copies into an existing target without new ids. Because the context is backed by the
        // EntityManager, references in the copy are resolved as they are copied.
        XMLConverter.INSTANCE.deepCloneCopy(from, to, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(),
                UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)), false, false);
    }

    /**
     * Applies each entity's new local id in map iteration order. A null value in the map is passed
     * on to setLocalId unchanged.
     */
    public static void setLocalIds(Map<PersistedEntity, Integer> newLocalIds) {
        for (Map.Entry<PersistedEntity, Integer> entry : newLocalIds.entrySet()) {
            PersistedEntity persistedEntity = entry.getKey();
            Integer localId = entry.getValue();
            persistedEntity.setLocalId(localId);
        }
    }

    /**
     * Гарантировать последующие обращения к {@code o} не лениво загружать его. Если метод сам объект лениво не загружает, то ничего и не делает.
     * На следующем уровне сможет сам решить лениво подгрузить запрашиваемое свойство либо вернуть фиксированное значение
     *
     * @param object объект, который надо проинициализировать
     */
    public static <T> T ensureInitialized(T object) {
        // Objects that are not LazyInitializingProxy, null among them, are returned unchanged, so
        // the method can wrap any value.
        if (object instanceof LazyInitializingProxy) {
            ((LazyInitializingProxy) object).ensureInitialized();
        }
        return object;
    }

    /**
     * Гарантировать последующие обращения к {@code objects} не лениво загружать их.
     * Если метод само объект лениво не загружает, то ничего и не  делает.
     * На следующем уровне сможет сам решить лениво подгрузить запрашиваемое свойство либо вернуть фиксированное значение
     */
    public static void ensureInitialized(Object... objects) {
        // The array itself must not be null, but null elements are skipped by the single-object
        // overload.
        for (Object object : objects) {
            ensureInitialized(object);
        }
    }

    public static <T> T deepEnsureInitialized(T object) { // повторить всё тоже самое, только не только для свойств object'а, но и для всех объекто, которые он содержит
        // Walks the graph under the by-value persisted-entity strategy. The identity set keeps
        // each instance from being visited twice, so cyclic references end the walk.
        XMLConverter.INSTANCE.enumerateReferencedEntities(object, EntitiesCutoffStrategies.getByValuePersistedEntityStrategy(),
                new IdentityHashSet<>(), (obj, isAtCuttingEdge, path) -> {
                    if (!isAtCuttingEdge) { // сущности на границе графа не трогаем
                        ensureInitialized(obj);
                    }
                });
        return object;
    }

    /**
     * Список тех сущностей из {@code ids}, существуют в хранилище.
     * Позволяет удобно не забыть обработать случай когда в хранилище сущностей может не быть, либо кто-то удалил
     * параллельно
     */
    @NotNull
    public static <T extends CachedEntity> List<T> getExistingEntitiesByIds(@NotNull Class<T> entityClass, @NotNull Iterable<Guid> ids) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Iterables.size walks ids once to size the list and the loop walks it again, so ids must
        // be iterable more than once.
        List<T> entities = Lists.newArrayListWithExpectedSize(Iterables.size(ids));
        for (Guid id : ids) {
            // Result order follows ids. Missing ids are dropped, and a duplicated id yields the
            // same entity twice.
            T e = entityManager.get(entityClass, id);
            // если сущности вдруг нет - просто не сообщаем об этом
            if (e != null) {
                entities.add(e);
            }
        }
        return entities;
    }

    @Nullable
    public static Guid getIdSafe(@Nullable Entity entity) {
        // Null-tolerant id access, used as the key function of ENTITY_BY_ID_COMPARATOR.
        return entity == null ? null : entity.getId();
    }

    @NotNull
    public static List<Guid> getEntitiesIds(@NotNull Iterable<? extends Entity> entities) {
        // Builds an independent list, so later changes to entities do not show through it.
        return Lists.newArrayList(Iterables.transform(entities, Entity.FUNCTION_ID));
    }

    @NotNull
    public static <T extends Entity> Collection<T> filterByIds(@NotNull Collection<T> entities, @NotNull Set<Guid> excludedIds) {
        // Despite the method name, the elements kept are those whose id is NOT in excludedIds.
        Predicate<Entity> idIsIn = Predicates.compose(Predicates.in(excludedIds), Entity.FUNCTION_ID);
        // Collections2.filter returns a live view: later changes to entities show through it.
        // Adding an element with an excluded id through the view throws IllegalArgumentException.
        return Collections2.filter(entities, Predicates.not(idIsIn));
    }

    /**
     * Дополняет переданное множество классами, ссылки на которые объявлены в классах из того же множества.
     */
    public static <T> void addReferencedClasses(Set<Class<? extends T>> classes, Class<T> baseClass) {
        // Grows classes until it reaches a fixed point, adding every baseClass-derived class
        // referenced by fields of the classes, their registered subclasses and their superclasses
        // below baseClass.
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        // Find all fields of supplied classes referencing classes derived from baseClass or collections of them.
        Collection<Class<? extends T>> referencedClasses = Sets.newHashSet();
        for (Class<?> entityClass : classes) {
            // Example: with A extends B extends Base and baseClass Base, the hierarchy for A is
            // the registry's subclasses of A plus B. The superclass walk stops before Base itself.
            List<Class<?>> hierarchy = Lists.newArrayList();
            hierarchy.addAll(classesRegistry.getSubClasses(entityClass));
            for (Class<?> superclass = entityClass.getSuperclass(); baseClass != superclass
                    && baseClass.isAssignableFrom(superclass); superclass = superclass.getSuperclass()) {
                hierarchy.add(superclass);
            }
            for (Class<?> hierarchyClass : hierarchy) {
                for (Field field : hierarchyClass.getDeclaredFields()) {
                    referencedClasses.addAll(getFieldReferencedClasses(field, baseClass, classesRegistry));
                }
            }
        }
        // Recursion happens only when new classes were added, so each round scans the enlarged set
        // again. It ends once a round adds nothing.
        if (classes.addAll(referencedClasses)) {
            addReferencedClasses(classes, baseClass);
        }
    }

    /**
     * Returns the subclasses of the field's type, or of its collection element type, if that type derives from base class.
     * Static and transient fields are skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T> Collection<Class<? extends T>> getFieldReferencedClasses(Field field, Class<T> baseClass, ClassesRegistry classesRegistry) {
        // The skip test uses the JPA @Transient annotation; the Java transient modifier is not
        // checked.
        if ((field.getModifiers() & Modifier.STATIC) == 0 && !field.isAnnotationPresent(Transient.class)) {
            Class<?> fieldType = field.getType();
            if (baseClass.isAssignableFrom(fieldType)) {
                return (Collection) classesRegistry.getSubClasses(fieldType);
            } else if (ReflectionUtil.isCollection(fieldType)) {
                // Only type arguments that are plain Class objects count, and the first one that
                // derives from baseClass wins. A wildcard such as List<? extends Base> is not a
                // Class, so it yields nothing.
                GenericType genericCollectionType = GenericType.of(field.getGenericType());
                for (Type type : genericCollectionType.getActualTypeArguments()) {
                    if (type instanceof Class && baseClass.isAssignableFrom((Class<?>) type)) {
                        return (Collection) classesRegistry.getSubClasses((Class<? extends T>) type);
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    @NotNull
    public static String formatDiffEntities(@NotNull List<? extends CachedEntity> missingEntities, @NotNull List<? extends CachedEntity> additionalEntities, int limit) {
        // Each list is capped at limit on its own. Example: limit 2, missing [a, b, c] and
        // additional [d] give "- a\n- b\n+ d".
        String missing = missingEntities.stream()
                .map(entity -> "- " + entity.toString())
                .limit(limit).collect(Collectors.joining("\n"));
        String additional = additionalEntities.stream()
                        .map(entity -> "+ " + entity.toString())
                        .limit(limit).collect(Collectors.joining("\n"));
        // both parts go on separate lines
        String result = missing.isEmpty() || additional.isEmpty() ? missing + additional : missing + "\n" + additional;
        return result;
    }

    @NotNull
    public static String formatCounts(@NotNull Map<String, Integer> countByClass) {
        // Gives entries in the map's iteration order, e.g. {Order=3} becomes "[Order x 3]"; an
        // empty map gives "[]".
        String result = countByClass.entrySet()
                .stream()
                .map(entry -> String.format("%s x %d", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", ", "[", "]"));
        return result;
    }

    @NotNull
    public static String formatEntitiesCounts(@NotNull Map<String, ? extends Collection<?>> entitiesByClass) {
        // Same layout as formatCounts, with each count taken as the collection's size.
        String result = entitiesByClass.entrySet()
                .stream()
                .map(entry -> String.format("%s x %d", entry.getKey(), entry.getValue().size()))
                .collect(Collectors.joining(", ", "[", "]"));
        return result;

    }

    @NotNull
    public static String formatEntitiesCounts(@NotNull List<? extends CachedEntity> entities) {
        // Groups by runtime class in a HashMap, so the order of the groups is not fixed. Each
        // group reports its entity count and the sum of its item counts.
        String result = entities.stream()
                .collect(Collectors.groupingBy(entity -> entity.getClass()))
                .entrySet()
                .stream()
                .map(entry -> toStringEntitiesCount(entry.getKey(), entry.getValue().size(), countItems(entry.getValue())))
                .collect(Collectors.joining(", ", "[", "]"));
        return result;

    }

    private static int countItems(@NotNull Collection<? extends CachedEntity> entities) {
        // Sums getItemsCount over the entities, starting from 0, so an empty collection gives 0.
        return entities.stream().map(CachedEntity::getItemsCount).reduce(0, Integer::sum);
    }

    public static String toStringEntitiesCount(Class<? extends CachedEntity> cls, int entitiesCount, int itemsCount) {
        // Example: 3 entities with 5 items give "Name x 3 + 5 items" for a CachedEntityWithItems
        // subclass. For any other class they give "Name x 3 + 5 items not expected", and with 0
        // items just "Name x 3".
        if (CachedEntityWithItems.class.isAssignableFrom(cls)) {
            return String.format("%s x %d + %d items", cls.getSimpleName(), entitiesCount, itemsCount);
        } else if (itemsCount != 0) {
            return String.format("%s x %d + %d items not expected", cls.getSimpleName(), entitiesCount, itemsCount);
        }
        else {
            return String.format("%s x %d", cls.getSimpleName(), entitiesCount);
        }
    }

    public static void logEntitiesCount(@NotNull RestoLogger log, @NotNull Level level, @NotNull String itemPrefix, @NotNull Collection<CachedEntity> entities) {
        // Nothing is grouped or counted unless the logger accepts the requested level.
        if (log.isEnabledFor(level)) {
            // Without trace, classes are sorted by simple name. Classes with the same simple name
            // in different packages compare as equal, so their counts merge into one line.
            if (!log.isTraceEnabled()) { // если хочется более детального диагностирования то подключим трейс логирование
                // соберём информацию о сущностях, входящих в entities
                Multiset<Class<?>> entitiesCountByClass = buildEntitiesCountByClass(entities);
                // поехали логировать
                for (Multiset.Entry<Class<?>> entry : entitiesCountByClass.entrySet()) {
                    int entryCount = entry.getCount();
                    String clsName = entry.getElement().getSimpleName();
                    // выводим сводку по сущностям данного типа
                    log.log(level, itemPrefix + ": " + clsName + " X " + entryCount);
                }
            } else { // делаем более детальное трейс логирование
                // сгруппируем все сущности по их классу
                Multimap<Class<?>, CachedEntity> index = Multimaps.index(entities, Object::getClass);

                for (Map.Entry<Class<?>, Collection<CachedEntity>> entry : index.asMap().entrySet()) {
                    int entryCount = entry.getValue().size();
                    String clsName = entry.getKey().getSimpleName();
                    // выведем в лог сколько сущностей данного класса включено в лог
                    log.log(level, itemPrefix + ": " + clsName + " X " + entryCount);

                    // Each class's summary line is written at the requested level before its
                    // entities are traced one by one.
                    if (entryCount != 0) { // если есть записи - выведем их информацию в лог
                        // скажем, что дальше пойдёт логировании конкретных записей
                        log.trace("Tracing entities of type: " + clsName);

                        Collection<CachedEntity> clsEntities = entry.getValue();
                        for (CachedEntity entity : clsEntities) {
                            // выводим как описание сущности, так и её идентификатор в базе, чтобы можно было по ней быстро найти
                            log.trace(String.format("id=%s entity=%s", entity.getId(), entity));
                        }
                    }
                }
            }
        }
    }

    private static Multiset<Class<?>> buildEntitiesCountByClass(Collection<?> entities) {
        // подсчитаем количество сущностей каждого класса, упорядочив классы по имени
        Multiset<Class<?>> entitiesCountByClass =  TreeMultiset.create(Comparator.comparing(Class::getSimpleName));
        // Collections2.transform is a lazy view, and addAll consumes it in one pass.
        entitiesCountByClass.addAll(Collections2.transform(entities, Object::getClass));
        return entitiesCountByClass;
    }

}
