/*
 * Aggregates a property by sum: the query projects typedSum, and collapse adds loaded Decimal
 * values with Aggregators.SUM_DECIMAL and returns the total as BigDecimal. Nulls are skipped, and
 * a group with no non-null value collapses to null rather than zero. Through
 * WithSubReportOptimizableStrategy, createSubReportOptimizableStrategy wraps this strategy in an
 * ATransactionTypicalFieldSumStrategy for a given accounting transaction query type.
 */
package resto.back.reports.olap.engine.impl.property;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.custom.transactions.ATransactionPropertyStrategy;
import resto.back.reports.olap.custom.transactions.ATransactionTypicalFieldSumStrategy;
import resto.back.reports.olap.custom.transactions.WithSubReportOptimizableStrategy;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregator;
import resto.utils.Aggregators;
import resto.utils.Functions;
import resto.utils.math.Decimal;

/**
 * Типовая стратегия агрегации по сумме значений.
 * @param <TProj> тип значения поля
 */
public class TypicalFieldSumDecimalStrategy<TProj>
        extends AbstractPropertyFieldStrategy<TProj, Decimal, PropertyField>
        implements FieldAggregationStrategy<TProj, Decimal, BigDecimal>, WithSubReportOptimizableStrategy {

    @Nullable
    protected ATransactionPropertyStrategy subReportOptimizableStrategy;

    @Override
    public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
        return getProperty().typedSum();
    }

    @Override
    protected ComparableProperty getProperty() {
        // The configured property must be a ComparableProperty, otherwise this cast fails.
        return (ComparableProperty) super.getProperty();
    }

    @Override
    public @Nullable BigDecimal collapse(
            @NotNull final ReportBuilder reportBuilder,
            @NotNull final Map<FieldGroupStrategy, Comparable> groupKey,
            @NotNull final Collection<Decimal> values, boolean isSummary) {
        BigDecimal result = null;
        // The filtered view drops nulls before aggregation, so the aggregator never receives one.
        Iterable<Decimal> notNullValues = Iterables.filter(values, Predicates.notNull());

        // For [null] the result stays null; for [1.25, null, 0.75] the Decimal sum is 2 and is
        // converted to BigDecimal.
        if (!Iterables.isEmpty(notNullValues)) {
            Decimal sum = (Decimal) Functions.aggregate(notNullValues, (Aggregator) Aggregators.SUM_DECIMAL);
            // The conversion happens only after the whole sum is built, so intermediate addition
            // stays in Decimal.
            result = sum.toBigDecimal();
        }

        return result;
    }

    @Override
    public @NotNull ATransactionPropertyStrategy createSubReportOptimizableStrategy(AccountingTransactionQueryType atQueryType) {
        // Each call builds a new wrapper that holds this strategy and the given query type;
        // nothing is cached here.
        return new ATransactionTypicalFieldSumStrategy(this, atQueryType);
    }
}
