/*
 * Lists the distinct values that a function extracts from all entities of one class, for use as
 * filter choices, and maps a chosen value back to the entities that produced it.
 * getValueToEntityMap loads the entities, applies the department permission filter and the
 * optional predicate, and builds a multimap from extracted value to entities. loadValues takes the
 * sorted non-null keys, honouring showDeleted. getInverseFunction always includes deleted entities
 * and has the shape of the inverseFunction argument that the criteria's createCriterion and
 * getCriterionParametersCount take. Department-related classes switch off the base class cache and
 * enable the permission filter.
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
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.permissions.PermissionHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Поставщик уникальных значений для фильтра на основе объектов {@link PersistedEntity} определенного типа.
 * Применяет к объектам функцию {@link Function}, извлекающую некоторое значение из объекта.
 *
 * @param <E> тип PersistedEntity
 * @param <T> тип извлекаемых значений
 */
public class PersistedEntityFilterValuesProvider<E extends PersistedEntity, T extends Comparable<?>> extends CacheableFilterValuesProvider<T, E> {
    /**
     * Used only for trace output when the function rejects a null entity.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Class<E> entityClass;
    private final Function<? super E, ? extends T> function;
    /**
     * Null means no extra filtering.
     */
    private final Predicate<? super E> predicate;
    // Пусть по умолчанию не удаленные, будем показывать удаленные тогда, когда это нужно.
    private volatile boolean showDeleted = false;
    // Проверка допустимых для текущего аккаунта departments выполняется только для сущностей, связанных
    // с подразделениями.
    private boolean checkDepartmentPermissions = false;

    public PersistedEntityFilterValuesProvider(Class<E> entityClass, Function<? super E, ? extends T> function) {
        // Builds a provider with no predicate, so only deletion state and permissions limit the
        // entities.
        this(entityClass, function, null);
    }

    public PersistedEntityFilterValuesProvider(Class<E> entityClass, Function<? super E, ? extends T> function,
                                               @Nullable Predicate<? super E> predicate) {
        this.entityClass = entityClass;
        this.function = function;
        this.predicate = predicate;

        // The test is true when entityClass is one of the listed types, a supertype or a subtype
        // of one of them.
        if (entityClass.isAssignableFrom(DepartmentEntity.class)
                || entityClass.isAssignableFrom(Store.class)
                || entityClass.isAssignableFrom(Departmentable.class)
                || entityClass.isAssignableFrom(DepartmentableEntity.class)
                || entityClass.isAssignableFrom(MultiDepartmentable.class)
                || entityClass.isAssignableFrom(MultiDepartmentableEntity.class)
                || DepartmentEntity.class.isAssignableFrom(entityClass)
                || Store.class.isAssignableFrom(entityClass)
                || Departmentable.class.isAssignableFrom(entityClass)
                || DepartmentableEntity.class.isAssignableFrom(entityClass)
                || MultiDepartmentable.class.isAssignableFrom(entityClass)
                || MultiDepartmentableEntity.class.isAssignableFrom(entityClass)) {
            // Не кэшируем доступные по permissions значения фильтра.
            setCacheEnabled(false);
            // Read on every map build, and it also applies to the map behind the inverse function.
            checkDepartmentPermissions = true;
        }
    }

    @Override
    protected Collection<T> loadValues() {
        // сначала фильтруем массив через Set, а потом конвертируем в TreeSet, чтобы не сортировать лишние элементы
        return Sets.newTreeSet(Collections2.filter(getValueToEntityMap(showDeleted).keySet(), Predicates.notNull()));
    }

    /**
     * Возвращает Multimap для преобразования значения в множество PersistedEntity, породивших это значение.
     *
     * @param includeDeleted true, если необходимо включить в результат удаленные объекты
     */
    protected Multimap<T, E> getValueToEntityMap(boolean includeDeleted) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Deleted entities are included only on request; loadValues passes showDeleted, while the
        // inverse function passes true.
        Collection<E> entities = includeDeleted ? entityManager.getAll(entityClass) : entityManager.getAllNotDeletedCopy(entityClass);
        if (checkDepartmentPermissions) {
            // The permission filter runs before the predicate, so the predicate sees only the
            // entities the current account may access.
            entities = PermissionHelper.filterDepartmentEntities(entities);
        }
        if (predicate != null) {
            // Collections2.filter returns a lazy view, so the predicate is evaluated during the
            // loop below.
            entities = Collections2.filter(entities, predicate);
        }
        // A HashMultimap stores each value-entity pair once, and it keeps every entity that shares
        // a value under one key; null keys and values are allowed.
        final Multimap<T, E> values = HashMultimap.create();
        for (E entity : entities) {
            values.put(function.apply(entity), entity);
        }
        // If the function accepts null, its result maps to a null entity, so the inverse of that
        // value includes null. For example, a function that returns null for null adds key null
        // with value null; loadValues drops it, while the inverse keeps it. Any exception just
        // skips the entry.
        try {
            // Добавляем значение для отсутствующей сущности, если функция допускает null.
            values.put(function.apply(null), null);
        } catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unable to apply function %s to null value", function), e);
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
     * Возвращает обратную функцию, применяющую заданное значение к нашей {@link #function}, чтобы получить
     * исходное значение {@link PersistedEntity}.
     */
    @Override
    public Function<T, Collection<E>> getInverseFunction() {
        // The map is built once per call, so the returned function does not see entities changed
        // afterwards. Including deleted entities lets values that point at deleted entities still
        // resolve.
        final Multimap<T, E> multimap = getValueToEntityMap(true);
        // An unknown value gives an empty collection, never null. FilterSingleValueCriteria turns
        // that empty collection into an IS NULL criterion.
        return input -> multimap.get(input);
    }
}
