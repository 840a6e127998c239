/*
 * Sums a decimal field over one side of accounting transactions. The database query sums the field
 * and flips the sign when the strategy reads the FROM side. collapse then adds these per-row sums
 * for a report cell and ignores nulls. An instance is either built directly with its query type or
 * derived from a TypicalFieldSumDecimalStrategy, which copies that strategy's settings and binds
 * them to one transaction side.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.back.reports.olap.engine.impl.property.TypicalFieldSumDecimalStrategy;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregator;
import resto.utils.Aggregators;
import resto.utils.ColumnType;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class ATransactionTypicalFieldSumStrategy extends ATransactionPropertyStrategy<Object, Decimal> implements
        FieldAggregationStrategy<Object, Decimal, BigDecimal> {
    public ATransactionTypicalFieldSumStrategy() {
    }

    public ATransactionTypicalFieldSumStrategy(String id, PropertyField field, ColumnType columnType,
                                               @Nullable Class<Decimal> enumClass,
                                               @NotNull AccountingTransactionQueryType atQueryType) {
        super(id, field, columnType, enumClass, atQueryType);
    }

    /**
     * Copies id, field, column type, enum class and read function from base, so the result
     * aggregates the same field as base but for the given query type.
     */
    public ATransactionTypicalFieldSumStrategy(TypicalFieldSumDecimalStrategy base,
                                               AccountingTransactionQueryType atQueryType) {
        this(base.getId(), (PropertyField) base.getField(), base.getColumnType(), base.getEnumClass(), atQueryType);
        setReadFunction(base.getReadFunction());
    }

    /**
     * Суммирует ненулевые значения поля
     *
     * @param reportBuilder     объект построителя базового отчета
     * @param groupKey  ключи результирующих группировок, по которым основной запрос агрегирует значения
     * @param values подлежащие агрегации значения для этой стратегии, полученные от основного запроса
     * @return агрегированное значение или null, если ненулевых значений нет
     */
    @Override
    @Nullable
    public BigDecimal collapse(
        @NotNull ReportBuilder reportBuilder,
        @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
        @NotNull Collection<Decimal> values,
        boolean isSummary) {
        // Nulls are dropped first, so an empty or all-null collection leaves result null instead
        // of producing zero; for example [1.5, null, 2] sums to 3.5.
        Iterable<Decimal> notNullValues = Iterables.filter(values, Predicates.notNull());
        BigDecimal result = null;
        if (!Iterables.isEmpty(notNullValues)) {
            // The aggregated Decimal is converted to BigDecimal as the declared return type
            // requires.
            Aggregator aggregator = Aggregators.SUM_DECIMAL;
            Decimal aggValue = (Decimal) Functions.aggregate(notNullValues, aggregator);
            result = aggValue.toBigDecimal();
        }
        return result;
    }

    @Override
    @Nullable
    public TypedProjection<Object> getProjection(ReportBuilder reportBuilder) {
        accountingTransactionQueryType.getPartProperties(true);
        return new TypedProjection<Object>() {
            public void appendTo(ProjectionList projectionList) {
                // The field's property is cast to ComparableProperty because that type offers
                // sum(), which adds a single aggregate column to the query.
                ComparableProperty property =
                        (ComparableProperty) ATransactionTypicalFieldSumStrategy.this.getField().getProperty();
                projectionList.add(property.sum());
            }

            @Override
            public Decimal transformResult(List<Object> resultColumns) {
                // Only one column is appended in appendTo, so the sum sits at index 0.
                Decimal result = (Decimal) resultColumns.get(0);
                // Для части from сумма берётся с обратным знаком
                if (result != null && accountingTransactionQueryType == AccountingTransactionQueryType.FROM) {
                    result = result.negate();
                }
                return result;
            }
        };
    }
}
