/*
 * Sums one transaction field separately over the FROM and TO parts of each accounting transaction
 * in a single query. getProjection adds both SQL sums and returns them per row as a pair. collapse
 * folds the collected values into one BigDecimal, and accumSign decides whether the sign is kept.
 * For the optimized start-balance subreport it hands itself to an amount-sum strategy instead.
 */
package resto.back.reports.olap.custom.transactions;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregators;
import resto.utils.ColumnType;
import resto.utils.Functions;
import resto.utils.SymmetricPair;
import resto.utils.math.Decimal;

/**
 * Суммирует данные определенного поля транзакции отдельно для частей FROM и TO.
 */
public class AccountingTransactionPartPropertySumStrategy
        extends AccountingTransactionPartPropertyStrategy<Object>
        implements FieldAggregationStrategy<Object, Comparable, BigDecimal> {

    /**
     * Passed unchanged to the signed decimal aggregator; 0 keeps the signed total, while any other
     * value makes collapse return the absolute value.
     */
    private int accumSign = 0;

    public AccountingTransactionPartPropertySumStrategy() {
    }

    public AccountingTransactionPartPropertySumStrategy(String id, AccountingTransactionPartsField field, ColumnType columnType) {
        // No enum class is passed because the value is a numeric sum.
        super(id, field, columnType, null);
    }

    protected ComparableProperty getPartialProperty(AccountingTransaction.PartType partType) {
        return (ComparableProperty) getField().getPartialProperty(partType);
    }

    @Override
    public TypedProjection getProjection(ReportBuilder reportBuilder) {
        // Both sums go into one nested list so that they sit at consecutive result positions, FROM
        // first, which transformResult relies on.
        final ProjectionList projectionList = Projections.projectionList();
        projectionList.add(getPartialProperty(AccountingTransaction.PartType.FROM).sum());
        projectionList.add(getPartialProperty(AccountingTransaction.PartType.TO).sum());
        return new TypedProjection<SymmetricPair>() {
            public void appendTo(ProjectionList projections) {
                projections.add(projectionList);
            }

            @Override
            public SymmetricPair transformResult(List<Object> values) {
                // Index 0 is the FROM sum and index 1 the TO sum, in the order they were added
                // above.
                return new SymmetricPair(values.get(0), values.get(1));
            }
        };
    }

    @Override
    public BigDecimal collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<Comparable> values, boolean isSummary) {
        BigDecimal sum = Functions.aggregate((Collection) values, Aggregators.signedDecimalAggregator(accumSign)).toBigDecimal();
        // For example, with a nonzero accumSign a folded total of -150 becomes 150; with 0 it
        // stays -150.
        return accumSign == 0 ? sum : sum.abs();
    }

    public int getAccumSign() {
        return accumSign;
    }

    public void setAccumSign(int accumSign) {
        this.accumSign = accumSign;
    }

    @NotNull
    @Override
    public ATransactionPropertyStrategy createSubReportOptimizableStrategy(AccountingTransactionQueryType atQueryType) {
        return new ATransactionPropertyAmountSumStrategy(this, atQueryType);
    }
}
