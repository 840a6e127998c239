/*
 * Combines several filter criteria into one filter that accepts a value through a single predicate
 * that the subclass builds from them, for example by requiring all or any of them. The
 * sub-criteria are fixed at construction. Parameter counts are summed over them, and date
 * validation merges their errors.
 */
package resto.back.reports.olap.engine.impl.filter;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapFilterError;
import resto.utils.ColumnType;

/**
 * Комбинирующий группу фильтров фильтр.
 * Логикой работы фильтра управляет {@link #comboPredicate}.
 *
 * @param <T> тип фильтруемого значения
 */
public abstract class ComboFilterCriteria<T> extends FilterCriteria<T> {
    /**
     * набор разных фильтров задействуемых в комбинации. Для построения
     * финального фильтра используется предикат {@link #comboPredicate}
     */
    private final Collection<FilterCriteria<T>> subCriterions;

    /**
     * результирующий предикат, на основе всех {@link #subCriterions}
     */
    private final Predicate<T> comboPredicate;

    /**
     * Комбинация нескольких разных фильтров
     *
     * @param subCriterions набор исходных фильтров
     */
    protected ComboFilterCriteria(Collection<FilterCriteria<T>> subCriterions) {
        // Guava's copyOf gives a fixed list and rejects null elements, so later changes to the
        // caller's collection do not reach this filter.
        this.subCriterions = ImmutableList.copyOf(subCriterions);
        // This abstract call runs inside the constructor, before any subclass field initializers.
        // An implementation must build the predicate only from its argument, which is the caller's
        // collection rather than the copy.
        this.comboPredicate = createComboPredicate(subCriterions);
    }

    /**
     * создание результирующего предиката из предикатов подфильтров
     * @param subPredicates предикаты подфильтров
     * @return результирующий предикат
     */
    protected abstract Predicate<T> createComboPredicate(Collection<? extends Predicate<T>> subPredicates);

    /**
     * получение списка подфильтров
     * @return список подфильтров
     */
    public Collection<FilterCriteria<T>> getSubCriterions() {
        return subCriterions;
    }

    @Override
    public int getCriterionParametersCount() {
        // The total is the sum over all sub-criteria, so an empty combination needs 0 parameters.
        int parameters = 0;
        for (FilterCriteria<T> subCriterion : subCriterions) {
            parameters += subCriterion.getCriterionParametersCount();
        }
        return parameters;
    }

    @Override
    public <R> int getCriterionParametersCount(@NotNull Function<T, Collection<R>> inverseFunction) {
        // Summed the same way, with the inverse function passed on to every sub-criterion.
        int parameters = 0;
        for (FilterCriteria<T> subCriterion : subCriterions) {
            parameters += subCriterion.getCriterionParametersCount(inverseFunction);
        }
        return parameters;
    }

    @Override
    public boolean apply(T t) {
        // Delegates to the predicate built once in the constructor; sub-criteria are not consulted
        // directly here.
        return comboPredicate.apply(t);
    }

    @Override
    public Set<OlapFilterError> validateDateValues(@NotNull FieldFilterStrategy<?, ?, FilterCriteria<T>> filterStrategy) {
        final Set<OlapFilterError> result = Sets.newHashSet();
        // Validation runs only for DATE and DATETIME columns; for any other column type the result
        // is an empty set.
        if (filterStrategy.getColumnType() == ColumnType.DATE || filterStrategy.getColumnType() == ColumnType.DATETIME) {
            for (FilterCriteria<T> subCriterion : subCriterions) {
                Set<OlapFilterError> subResult = subCriterion.validateDateValues(filterStrategy);
                if (!subResult.isEmpty()) {
                    // Errors from all sub-criteria are merged, and the set keeps equal errors only
                    // once.
                    result.addAll(subResult);
                }
            }
        }
        return result;
    }
}
