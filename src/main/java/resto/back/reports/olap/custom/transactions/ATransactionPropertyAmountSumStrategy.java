/*
 * Aggregates numeric transaction-part properties. The database sums the field over the transaction
 * part that the inherited query type selects, and collapse combines those partial results in
 * memory. A FROM query type reverses the sign of each database result before collapse sees it.
 */
package resto.back.reports.olap.custom.transactions;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregators;
import resto.utils.ColumnType;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class ATransactionPropertyAmountSumStrategy
        extends ATransactionPropertyStrategy<Object, Comparable>
        implements FieldAggregationStrategy<Object, Comparable, BigDecimal> {

    /**
     * Every constructor shown sets this to 0, so collapse returns the signed total; a non-zero
     * value would make it return the absolute value.
     */
    private int accumSign;

    public ATransactionPropertyAmountSumStrategy() {
        accumSign = 0;
    }

    public ATransactionPropertyAmountSumStrategy(String id, PropertyField field,
                                                 ColumnType columnType, @Nullable Class<Comparable> enumClass,
                                                 @NotNull AccountingTransactionQueryType atQueryType) {
        super(id, field, columnType, enumClass, atQueryType);
        accumSign = 0;
    }

    public ATransactionPropertyAmountSumStrategy(AccountingTransactionPartPropertySumStrategy base,
                                                 AccountingTransactionQueryType atQueryType) {
        // Id, field, column type and enum class come from the part strategy through the delegated
        // constructor, and its read function is copied afterwards; the query type comes from the
        // caller.
        this(base.getId(), base.getField(), base.getColumnType(), base.getEnumClass(), atQueryType);
        setReadFunction(base.getReadFunction());
    }

    @Nullable
    @Override
    public BigDecimal collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<Comparable> values, boolean isSummary) {
        BigDecimal sum = Functions
                .aggregate((Collection) values, Aggregators.signedDecimalAggregator(accumSign))
                .toBigDecimal();
        // With accumSign 0, the total is returned with its sign unchanged.
        return accumSign == 0 ? sum : sum.abs();
    }

    @Nullable
    @Override
    public TypedProjection<Object> getProjection(ReportBuilder reportBuilder) {

        // The part is resolved once per getProjection call and captured by the anonymous
        // projection below.
        AccountingTransaction.Part part = accountingTransactionQueryType.getPartProperties(true);

        return new TypedProjection<Object>() {
            public void appendTo(ProjectionList list) {
                // Sums the part property whose name equals the field id; the cast fails if that
                // property is not a ComparableProperty.
                list.add(((ComparableProperty) part.getProperty(getField().getId())).sum());
            }

            @Override
            public Decimal transformResult(List<Object> resultColumns) {
                // Only the first column is read, because appendTo adds a single sum. Example: a
                // FROM part summing to 100 yields -100, while other query types keep 100.
                Decimal value = (Decimal) resultColumns.get(0);
                // Инвертируем знак для FROM
                return (value != null && accountingTransactionQueryType == AccountingTransactionQueryType.FROM ? value.negate() : value);
            }
        };
    }
}
