/*
 * Base for strategies whose query returns a SymmetricPair holding a field's from-part value and
 * to-part value. processCriteriaResult reads that pair, optionally swaps it, fills a missing side
 * from the other side and applies the read function to both sides. During preprocess, the first
 * such strategy to run turns every primary row into a from row and a to row. It spreads each pair
 * over the two rows and negates the listed aggregate fields in the from row, so later strategies
 * find the data already split.
 */
package resto.back.reports.olap.custom.transactions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.db.hibernate.CriteriaResult;
import resto.utils.ColumnType;
import resto.utils.Pair;
import resto.utils.SymmetricPair;
import resto.utils.math.Decimal;

public abstract class AccountingTransactionPartPropertyStrategy<TProj> extends
        AbstractPropertyFieldStrategy<TProj, Comparable, AccountingTransactionPartsField> implements
        WithSubReportOptimizableStrategy {
    /**
     * Идентификаторы агрегируемых полей, значения которых меняют знак в строке части from при разделении данных
     */
    protected Collection<String> negotiationAgregationFieldIds;
    private boolean reverse = false;
    private boolean useAlternativeIfNull = false;

    @SuppressWarnings("unused")
    protected AccountingTransactionPartPropertyStrategy() {
    }

    protected AccountingTransactionPartPropertyStrategy(String id, AccountingTransactionPartsField field,
                                                        ColumnType columnType, @Nullable Class<Comparable> enumClass) {
        super(id, field, columnType, enumClass);
    }

    @Override
    public Comparable processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
        SymmetricPair result = (SymmetricPair) criteriaResult.get(reportBuilder.getProjectionForFieldStrategy(this));

        // Swapping happens before the null fill and the read function, so for (A, B) both later
        // steps see (B, A).
        if (isReverse())
            //Меняем местами первый и второй столбцы результата
            result = result.swap();

        if (useAlternativeIfNull) {
            // Fills only a one-sided null: (null, X) becomes (X, X) and (X, null) becomes (X, X),
            // while (null, null) and full pairs are kept as they are.
            if (result.getFirst() == null && result.getSecond() != null)
                result = new SymmetricPair<>(result.getSecond(), result.getSecond());
            else if (result.getFirst() != null && result.getSecond() == null)
                result = new SymmetricPair<>(result.getFirst(), result.getFirst());
        }

        if (getReadFunction() != null)
            //Применяем функцию чтения к обеим частям
            result = result.transform(getReadFunction());
        return result;
    }


    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        super.preprocess(reportBuilder, primaryData);
        // Every strategy of this type gets preprocess, but the shared data must be split only
        // once.
        if (!isPrimaryDataSplitted(reportBuilder, primaryData))
            splitPrimaryData(reportBuilder, primaryData);
    }

    protected void splitPrimaryData(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // All strategies of this class in the report are split together, not just this one, so
        // every pair in a row lands in the same from row and to row.
        Collection<FieldStrategy> partSplittingStrategies = reportBuilder.getFieldStrategies().stream()
                .filter(AccountingTransactionPartPropertyStrategy.class::isInstance)
                .collect(Collectors.toList());

        // Picks the aggregate strategies whose canonical id is listed in
        // negotiationAgregationFieldIds; with a null list, none is negated.
        Collection<FieldAggregationStrategy> negotiationStrategies = reportBuilder.getFieldAggregationStrategies().stream()
                .filter(strategy -> negotiationAgregationFieldIds != null
                        && negotiationAgregationFieldIds.contains(strategy.getCanonicalId()))
                .collect(Collectors.toList());

        Collection<Map<FieldStrategy, Comparable>> splitted = new ArrayList<>(primaryData.size() * 2);
        for (Map<FieldStrategy, Comparable> primaryRow : primaryData) {
            // The original row map is reused and changed in place as the from row, while the to
            // row is a copy made before any value is replaced.
            Map<FieldStrategy, Comparable> rowFrom = primaryRow;
            Map<FieldStrategy, Comparable> rowTo = new LinkedHashMap<>(primaryRow);

            //Раскладываем пару значений каждого поля части по строкам from и to
            for (FieldStrategy splittingStrategy : partSplittingStrategies) {
                SymmetricPair<Comparable> pair = (SymmetricPair<Comparable>) primaryRow.get(splittingStrategy);
                if (pair != null){
                    rowFrom.put(splittingStrategy, pair.getFirst());
                    rowTo.put(splittingStrategy,pair.getSecond());
                }
            }

            //В строке части from значения перечисленных агрегируемых полей меняют знак
            for (FieldAggregationStrategy negotiationStrategy : negotiationStrategies) {
                // For example, a row holding pair (A, B) and amount 10 becomes a from row with A
                // and -10 and a to row with B and 10.
                Comparable newValue = negateComparable(rowFrom.get(negotiationStrategy));
                rowFrom.put(negotiationStrategy, newValue);
            }
            splitted.add(rowFrom);
            splitted.add(rowTo);
        }
        // The collection is refilled in place, so callers holding it see twice as many rows, each
        // from row followed by its to row.
        primaryData.clear();
        primaryData.addAll(splitted);
    }

    private boolean isPrimaryDataSplitted(ReportBuilder reportBuilder,
                                          Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // Judges by the first row only: if its value for this strategy is no longer a Pair, the
        // data counts as split. Empty data counts as unsplit, and splitting it leaves it empty.
        if (!primaryData.isEmpty())
            return !(primaryData.iterator().next().get(this) instanceof Pair);
        return false;
    }

    /**
     * Негирует данные
     */
    private Comparable negateComparable(Comparable value) {
        // BigDecimal, Decimal and Integer values are negated; null and any other type come back
        // unchanged.
        if (value instanceof BigDecimal) {
            value = ((BigDecimal) value).negate();
        } else if (value instanceof Decimal) {
            value = ((Decimal) value).negate();
        } else if (value instanceof Integer) {
            value = -((Integer) value);
        }
        return value;
    }

    public Collection<String> getNegotiationAgregationFieldIds() {
        return negotiationAgregationFieldIds;
    }

    public void setNegotiationAgregationFieldIds(Collection<String> negotiationAgregationFieldIds) {
        this.negotiationAgregationFieldIds = negotiationAgregationFieldIds;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * Поменять местами from и to.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isUseAlternativeIfNull() {
        return useAlternativeIfNull;
    }

    /**
     * Использовать альтернативное значение для поля, если основное - null
     */
    public void setUseAlternativeIfNull(boolean useAlternativeIfNull) {
        this.useAlternativeIfNull = useAlternativeIfNull;
    }
}
