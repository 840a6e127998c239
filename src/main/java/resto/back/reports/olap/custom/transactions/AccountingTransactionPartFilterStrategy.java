/*
 * Filters accounting transactions on a field that exists on both the from part and the to part,
 * and lets a row through when either part satisfies the filter. The database criterion is an OR of
 * two criteria built from the same filter, and the parameter count is doubled to match. No
 * projection is added, and filtering is also required in memory. For sub-report optimization the
 * filter is converted into an ATransactionPropertyFilterStrategy bound to one query type.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.TypicalFieldFilterStrategy;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

public class AccountingTransactionPartFilterStrategy extends
        TypicalFieldFilterStrategy<Comparable<?>, Comparable<?>, AccountingTransactionPartsField> implements
        WithSubReportOptimizableFilter {
    /**
     * Carried over to the converted single-part filter; this class's own criterion does not read
     * it.
     */
    private boolean useAlternativeIfNull = false;

    public AccountingTransactionPartFilterStrategy() {
    }

    public AccountingTransactionPartFilterStrategy(String id, AccountingTransactionPartsField field,
                                                   ColumnType columnType, @Nullable Class<Comparable<?>> enumClass) {
        super(id, field, columnType, enumClass);
    }

    @Override
    public ATransactionPropertyFilterStrategy createSubReportOptimizableFilter(
        AccountingTransactionQueryType atQueryType
    ) {
        // Passes this filter, the chosen query type and the useAlternativeIfNull flag to the
        // single-part filter.
        return new ATransactionPropertyFilterStrategy(this, atQueryType, isUseAlternativeIfNull());
    }

    @Override
    public boolean isInMemoryFilterRequired() {
        return true;
    }

    @Override
    @Nullable
    public TypedProjection<Comparable<?>> getProjection(ReportBuilder reportBuilder) {
        // Returns null, so this strategy adds no column of its own to the query.
        return null;
    }

    @Override
    public Criterion createCriterion(FilterCriteria criteria) {
        Property fromProp = getField().getPartialProperty(AccountingTransaction.PartType.FROM);
        Property toProp = getField().getPartialProperty(AccountingTransaction.PartType.TO);
        //Условие выполняется, если ему удовлетворяет любая из частей проводки
        Function<Comparable<?>, Collection<Comparable<?>>> inverseTransform = getInverseFunction();
        Iterable<Criterion> criterions;
        // With an inverse function, each criterion is built from the possible stored values that
        // the function yields for the filter value; without one, the filter value is compared with
        // the column directly.
        if (inverseTransform != null) {
            //Если функция инвертации позволяет нам найти возможные значения для этого критерия
            Criterion fromCriterion = criteria.createCriterion(fromProp, inverseTransform);
            Criterion toCriterion = criteria.createCriterion(toProp, inverseTransform);
            criterions = Lists.newArrayList(fromCriterion, toCriterion);
        } else {
            Criterion fromCriterion = criteria.createCriterion(fromProp);
            Criterion toCriterion = criteria.createCriterion(toProp);
            criterions = Lists.newArrayList(fromCriterion, toCriterion);
        }
        return HibernateUtil.or(criterions);
    }

    @Override
    public int getCriterionParametersCount(@NotNull ReportBuilder reportBuilder,
                                           @NotNull FilterCriteria<Comparable<?>> comparableFilterCriteria) {
        // Each part criterion binds the parameters the parent counts once, so an OR of two
        // criteria needs twice as many; for example 3 becomes 6.
        return 2 * super.getCriterionParametersCount(reportBuilder, comparableFilterCriteria);
    }

    public boolean isUseAlternativeIfNull() {
        return useAlternativeIfNull;
    }

    public void setUseAlternativeIfNull(boolean useAlternativeIfNull) {
        this.useAlternativeIfNull = useAlternativeIfNull;
    }
}
