/*
 * Builds a database-side department restriction by combining simple filters registered per
 * document type. Subclasses call addTypeFilter, which stores a filter under its type in a
 * class-keyed multimap. getDepartmentsCriterion fetches every filter stored for the replicated
 * class, asks each for its criterion and joins the non-null ones with AND. It returns null when
 * the database criterion setting is off or no filter is stored for the class.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.WithDepartmentCriterion;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.index.ClassMultiMap;

/**
 * Композитный фильтр объектов по признаку привязки к подразделениям с возможностью добавлять
 * простые фильтры для разных типов документов {@link #addTypeFilter}
 *
 */
public abstract class CompositeDepartmentableFilter<T extends CachedEntity> extends AbstractDepartmentableFilter<T> {
    /**
     * One type may hold several filters; all of them are joined with AND when the criterion is
     * built.
     */
    protected final ClassMultiMap<WithDepartmentCriterion> filterMap = ClassMultiMap.newInstance();

    protected CompositeDepartmentableFilter(Class<? extends T> processingClass) {
        super(processingClass);
    }

    /**
     * All listed department properties go into one SimpleDepartmentableDatabaseFilter for the
     * type; calling again for the same type adds another filter rather than replacing the first.
     */
    @SafeVarargs
    protected final <TF extends AbstractDocument<?>> void addTypeFilter(Class<TF> type, Property<DepartmentEntity>... departmentProperties) {
        SimpleDepartmentableDatabaseFilter<TF> filter = new SimpleDepartmentableDatabaseFilter<>(type, departmentProperties);
        filterMap.add(type, filter);
    }

    @Override
    public @Nullable Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments) {
        // The setting is read on every call, so switching it off drops the database restriction
        // without touching the registered filters.
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if(!restoProperties.isDbDepartmentCriterionEnabled()) {
            return null;
        }

        final Collection<WithDepartmentCriterion> filters = filterMap.getAll(replicatedClass);
        if (filters.isEmpty()) {
            return null;
        } else {
            List<Criterion> criterions = Lists.newArrayList();

            for (WithDepartmentCriterion filter : filters) {
                // A filter that returns null for this class and these departments adds no
                // condition.
                Criterion criterion = filter.getDepartmentsCriterion(replicatedClass, departments);
                if (criterion != null) {
                    criterions.add(criterion);
                }
            }

            return HibernateUtil.and(criterions);
        }
    }
}
