/*
 * Sums the money of accounting transactions by the side of an account: when the parts' strategies split
 * each transaction into a from row and a to row, they negate this strategy's value in the from row (it is
 * listed in their negotiationAgregationFieldIds), so positive values came to an account and negative ones
 * went from it. accumSign picks which values are summed, as signedDecimalAggregator does: 0 the signed
 * total, 1 the positive ones, -1 the negative ones; a nonzero accumSign gives the absolute value. In a
 * report without a parts' strategy the rows are not split, and a value then went from one account and came
 * to another: either side sums the values of both signs.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.TypicalFieldSumDecimalStrategy;
import resto.utils.Aggregators;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class TransactionPartSumStrategy<TProj> extends TypicalFieldSumDecimalStrategy<TProj> {

    private int accumSign = 0;

    @Override
    public @Nullable BigDecimal collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
                                         @NotNull Collection<Decimal> values, boolean isSummary) {
        final Iterable<Decimal> notNullValues = Iterables.filter(values, Predicates.notNull());
        if (Iterables.isEmpty(notNullValues)) {
            return null;
        }
        final boolean split = reportBuilder.getFieldStrategies().stream()
                .anyMatch(AccountingTransactionPartPropertyStrategy.class::isInstance);
        final BigDecimal sum = split || accumSign == 0
                ? Functions.aggregate(notNullValues, Aggregators.signedDecimalAggregator(accumSign)).toBigDecimal()
                : Functions.aggregate(notNullValues, Aggregators.DECIMALS_POSITIVES_SUM)
                        .subtract(Functions.aggregate(notNullValues, Aggregators.DECIMALS_NEGATIVES_SUM)).toBigDecimal();
        return accumSign == 0 ? sum : sum.abs();
    }

    public int getAccumSign() {
        return accumSign;
    }

    public void setAccumSign(int accumSign) {
        this.accumSign = accumSign;
    }
}
