/*
 * Filters a date field at day granularity. The inverse function, which maps a filter value back to
 * dates, is extended so that every date it produces is moved to the start of its day.
 * createCriterion first walks any nested combo criteria and then delegates to the parent. The
 * strategy asks for a query filter and no in-memory pass.
 */
package resto.back.reports.olap.custom;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;

import org.hibernate.criterion.Criterion;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.ComboFilterCriteria;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.back.reports.olap.engine.impl.property.TypicalFieldFilterStrategy;
import resto.back.reports.olap.functions.FunctionChain;
import resto.utils.DateUtils;
import resto.utils.Functions;

/**
 * Стратегия фильтра по опердню: значения даты в обратной функции приводятся к началу дня.
 */
@Deprecated
public class OperdayFilterStrategy<T extends Comparable<?>> extends TypicalFieldFilterStrategy<Date, T, PropertyField<Date>> {

    // конвертирует Date в начало дня
    private final Function<Date, Date> dateConvertFunction = (Date date) -> date != null ? DateUtils.toStartOfTheDay(date) : null;

    /**
     * Создаёт критерий данных.
     */
    @Override
    public Criterion createCriterion(FilterCriteria<T> filterCriteria) {
        // The criteria tree is walked before the parent builds the criterion from the same object.
        prepareFilterCriteria(filterCriteria);
        return super.createCriterion(filterCriteria);
    }

    /**
     * Обходит вложенные критерии составного фильтра.
     */
    private void prepareFilterCriteria(FilterCriteria<T> filterCriteria) {
        // Only combo criteria are descended into, depth first through their sub-criteria. Other
        // criteria are left as they are.
        if (filterCriteria instanceof ComboFilterCriteria) {
            for (FilterCriteria<T> criterion : (Collection<FilterCriteria<T>>) ((ComboFilterCriteria) filterCriteria).getSubCriterions()) {
                prepareFilterCriteria(criterion);
            }
        }
    }

    @Override
    protected Function<T, Collection<Date>> getInverseFunction() {
        // When the parent gives no inverse function, the bypass function from FilterCriteria takes
        // its place, so the chain always has a first step. The start-of-day conversion is then
        // applied to each date in that step's result collection.
        Function<T, Collection<Date>> superFunction = super.getInverseFunction();
        //noinspection unchecked
        return new FunctionChain(
                superFunction != null ? superFunction : FilterCriteria.bypassInverseFunction(),
                Functions.collectionFunction(dateConvertFunction)
        );
    }

    @Override
    public boolean isInMemoryFilterRequired() {
        // No in-memory pass is requested, so filtering relies on the criterion built in
        // createCriterion.
        return false;
    }

    /**
     * Обеспечивает создание критерия в {@link #createCriterion(FilterCriteria)}
     * @return true.
     */
    @Override
    public boolean isQueryFilterRequired() {
        return true;
    }
}
