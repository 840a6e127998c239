/*
 * Lists the distinct values that valueFunction extracts from all entities of one cached class. It
 * maps each value back to filter entities that entityFunction derives from the same source
 * entities, so the inverse yields Q objects instead of the loaded entities. getValueToEntityMap
 * loads the entities, applies the department permission filter and the optional predicate, and
 * builds a multimap from value to entity-function result. loadValues returns the sorted non-null
 * keys, and getInverseFunction builds the map with deleted entities included. Deleted entities are
 * excluded only when the class is a PersistedEntity subtype. Department-related classes disable
 * the base class cache.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.DepartmentableEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.permissions.PermissionHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Поставщик уникальных значений для фильтра на основе объектов {@link CachedEntity} определенного типа.
 * Применяет к объектам функцию {@link Function}, извлекающую некоторое значение из объекта.
 *
 * @param <E> тип CachedEntity
 * @param <T> тип извлекаемых значений
 * @param <Q> тип сущностей фильтра
 */
public class ReferenceEntityFilterValuesProvider<E extends CachedEntity,
        T extends Comparable<?>, Q extends Comparable<?>> extends CacheableFilterValuesProvider<T, Q> {
    /**
     * Used only for trace output when the functions reject a null entity.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Class<E> entityClass;
    private final Function<? super E, ? extends T> valueFunction; //функция значения фильтра
    /**
     * Decides what the inverse function returns for each value; by default this is the entity
     * itself.
     */
    private final Function<? super E, ? extends Q> entityFunction; //функция сущности фильтра
    /**
     * Null means no extra filtering.
     */
    private final Predicate<? super E> predicate;
    // Пусть по умолчанию не удаленные, будем показывать удаленные тогда, когда это нужно.
    private volatile boolean showDeleted = false;
    // Проверка допустимых для текущего аккаунта departments выполняется только для сущностей, связанных
    // с подразделениями.
    private boolean checkDepartmentPermissions = false;

    public ReferenceEntityFilterValuesProvider(Class<E> entityClass,
                                               Function<? super E, ? extends T> valueFunction,
                                               Function<? super E, ? extends Q> entityFunction) {
        // Builds a provider with no predicate, so only deletion state and permissions limit the
        // entities.
        this(entityClass, valueFunction, entityFunction, null);
    }

    public ReferenceEntityFilterValuesProvider(Class<E> entityClass, Function<? super E,
            ? extends T> valueFunction, @Nullable Function<? super E, ? extends Q> entityFunction,
                                               @Nullable Predicate<? super E> predicate) {
        this.entityClass = entityClass;
        this.valueFunction = valueFunction;
        // A null entityFunction falls back to returning the entity itself.
        if (entityFunction == null) {
            this.entityFunction = getDefaultEntityFunction();
        } else {
            this.entityFunction = entityFunction;
        }
        this.predicate = predicate;

        // The test is true when entityClass is one of the listed types or a supertype of one of
        // them.
        if (entityClass.isAssignableFrom(DepartmentEntity.class)
                || entityClass.isAssignableFrom(Store.class)
                || entityClass.isAssignableFrom(Departmentable.class)
                || entityClass.isAssignableFrom(DepartmentableEntity.class)
                || entityClass.isAssignableFrom(MultiDepartmentable.class)
                || entityClass.isAssignableFrom(MultiDepartmentableEntity.class)) {
            // Не кэшируем доступные по permissions значения фильтра.
            setCacheEnabled(false);
            // Read on every map build, so it applies both to the choices and to the inverse.
            checkDepartmentPermissions = true;
        }
    }

    /**
     * Возвращает функцию, возвращающую сам объект сущности.
     */
    private Function<E, Q> getDefaultEntityFunction() {
        // The cast is unchecked, so if E is not actually a Q, the failure appears only where the
        // result is used as a Q.
        return entity -> (Q) entity;
    }

    @Override
    protected Collection<T> loadValues() {
        // сначала фильтруем массив через Set, а потом конвертируем в TreeSet, чтобы не сортировать лишние элементы
        return Sets.newTreeSet(Collections2.filter(getValueToEntityMap(showDeleted).keySet(), Predicates.notNull()));
    }

    /**
     * Возвращает Multimap для преобразования значения в множество сущностей фильтра, породивших это значение.
     *
     * @param includeDeleted true, если необходимо включить в результат удаленные объекты
     */
    protected Multimap<T, Q> getValueToEntityMap(boolean includeDeleted) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<E> entities;
        // For a class that is not a PersistedEntity, every entity is loaded even when showDeleted
        // is false, because only PersistedEntity classes can be limited to non-deleted copies.
        if (PersistedEntity.class.isAssignableFrom(entityClass) && !includeDeleted) {
            entities = em.getAllNotDeletedCopy((Class) entityClass);
        } else {
            entities = em.getAll(entityClass);
        }
        if (checkDepartmentPermissions) {
            // The permission filter runs before the predicate, so the predicate sees only the
            // entities the current account may access.
            entities = PermissionHelper.filterDepartmentEntities(entities);
        }
        if (predicate != null) {
            // Collections2.filter returns a lazy view, so the predicate runs during the loop
            // below.
            entities = Collections2.filter(entities, predicate);
        }
        // A HashMultimap keeps each value-entity pair once; two entities that yield the same pair
        // collapse into one entry.
        final Multimap<T, Q> values = HashMultimap.create();
        for (E entity : entities) {
            values.put(valueFunction.apply(entity), entityFunction.apply(entity));
        }
        try {
            // Добавляем значение для отсутствующей сущности, если функции допускают null.
            values.put(valueFunction.apply(null), entityFunction.apply(null));
        } catch (RuntimeException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unable to apply functions %s and/or %s to null value", valueFunction, entityFunction), e);
            }
        }
        return values;
    }

    public boolean isShowDeleted() {
        return showDeleted;
    }

    public void setShowDeleted(boolean showDeleted) {
        // Affects only loadValues; the inverse function always includes deleted entities.
        this.showDeleted = showDeleted;
    }

    /**
     * Возвращает обратную функцию, применяющую заданное значение к нашей {@link #valueFunction}, чтобы получить
     * исходные сущности фильтра.
     */
    @Override
    public Function<T, Collection<Q>> getInverseFunction() {
        // The map is built once per call, so the returned function does not see entities changed
        // afterwards.
        final Multimap<T, Q> multimap = getValueToEntityMap(true);
        // An unknown value gives an empty collection, never null.
        return input -> multimap.get(input);
    }
}
