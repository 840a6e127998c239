/*
 * Filters replicated entities of one class by department, both as a database criterion and by
 * reading an entity's departments in memory. The constructor picks how departments are read, from
 * one department or several, and wraps each given property. getDepartmentsCriterion ORs the
 * properties' IN restrictions, but returns no criterion or a match-all one when disabled or when
 * too many parameters would be needed.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;

/**
 * The general filtering logic
 */
public class SimpleDepartmentableDatabaseFilter<T extends CachedEntity> extends AbstractDepartmentableFilter<T> {

    /**
     * One wrapped property per constructor argument; their IN restrictions are ORed, so an entity
     * matches when any property points to an allowed department.
     */
    private final List<PropertyValuesAllowedRaw<DepartmentEntity>> departmentProperties = Lists.newArrayList();
    private final GetDepartmentsFunction<T> getDepartmentsFunction;

    private interface GetDepartmentsFunction<T> extends Function<T, Set<? extends DepartmentEntity>> {
        @Nullable
        @Override
        Set<? extends DepartmentEntity> apply(T o);
    }

    /**
     * @param departmentProperties evaluated in a disjunction
     */
    @SafeVarargs
    public SimpleDepartmentableDatabaseFilter(Class<T> processingClass, Property<DepartmentEntity>... departmentProperties) {
        super(processingClass);
        if (Departmentable.class.isAssignableFrom(processingClass)) {
            getDepartmentsFunction = o -> {
                DepartmentEntity department = ((Departmentable) o).getDepartment();
                // A single department is wrapped in a one-element set, while an entity without a
                // department yields null rather than an empty set.
                return department == null ? null : Collections.singleton(department);
            };
        } else if (MultiDepartmentable.class.isAssignableFrom(processingClass)) {
            getDepartmentsFunction = o -> ((MultiDepartmentable) o).getDepartments();
        } else {
            // A class implementing neither interface fails at construction, so no filter exists
            // for it.
            throw RestoException.format("Class is not departmentable: '%s'", processingClass);
        }
        if (departmentProperties != null) {
            for (Property<DepartmentEntity> property : departmentProperties) {
                this.departmentProperties.add(PropertyValuesAllowedRaw.ofOptionalProperty(property));
            }
        }
    }

    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(
            @NotNull Class<?> replicatedClass,
            @NotNull Collection<DepartmentEntity> departments) {
        if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled()) {
            // Returning null adds no database restriction at all, unlike the match-nothing
            // criterion below.
            return null;
        }

        if (departmentProperties.isEmpty()) {
            return null;
        }

        if (departments.isEmpty()) {
            // An empty department collection matches no rows.
            return RestrictionUtils.FALSE_CRITERION;
        }

        // Each department costs one query parameter per property, and ten parameters are left
        // spare. With a limit of 2100 the budget is 2090, so 300 departments times 7 properties,
        // or 2100, exceeds it and a match-all criterion is returned.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 10;
        if (departments.size() * departmentProperties.size() > maxParamsCount) {
            return RestrictionUtils.TRUE_CRITERION;
        }

        List<Criterion> criterions = Lists.newArrayList();
        for (PropertyValuesAllowedRaw<DepartmentEntity> departmentProperty : departmentProperties) {
            criterions.add(departmentProperty.isIn(departments));
        }
        return HibernateUtil.or(criterions);
    }

    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(T entity) {
        // May return null for a single-department entity that has no department.
        return getDepartmentsFunction.apply(entity);
    }

}
