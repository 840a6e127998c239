/*
 * Computes, for each report cell, the ratio of the cell's transaction sum to the income
 * accumulated for a matching group, rounded to four decimal places and returned as an absolute
 * value. contextPrepare must run first: it picks which of the report's row and column groupings
 * define an income group and stores that set in the report context. processFiltered then adds each
 * non-zero INCOME row's sum into a context map keyed by those grouping values. collapse reads that
 * map, finds the income for the cell's group key, and divides the cell's summary sum by it.
 */
package resto.back.reports.olap.custom.transactions;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountType;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.combo.ComboFieldAggregatedFunctionStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class ToIncomeRelationStrategy<TProj> extends ComboFieldAggregatedFunctionStrategy<TProj, BigDecimal, BigDecimal> {
    /**
     * Keys into the source strategies map: the account type field and the transaction sum field,
     * which must be a FieldAggregationStrategy because collapse casts it to one.
     */
    public static final String ACCOUNT_TYPE_KEY = "accountType";
    public static final String TRANSACTION_SUM_KEY = "sum";

    public static final String INCOME_ACCUMULATOR_CONTEXT_KEY = "incomeAccumulator";
    public static final String INCOME_GROUPING_STRATEGIES_CONTEXT_KEY = "incomeGroupingStrategies";

    /**
     * Canonical ids of groupings. When set, only the report's groupings with these ids form income
     * groups; when null, every grouping is used except those listed in
     * incomeGroupingRestrictStrategies and those on the account type property.
     */
    private Collection<String> incomeGroupingStrategies;
    private Collection<String> incomeGroupingRestrictStrategies;

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);
        // Row and column groupings are merged into one set, so a grouping used on both axes counts
        // once.
        Set<FieldGroupStrategy> groupStrategies = new HashSet<>(reportBuilder.getFieldGroupByRowsStrategies());
        groupStrategies.addAll(reportBuilder.getFieldGroupByColsStrategies());

        if (incomeGroupingStrategies != null) {
            reportBuilder.setContextAttribute(this, INCOME_GROUPING_STRATEGIES_CONTEXT_KEY,
                    Functions.filter(groupStrategies, fieldGroupStrategy -> incomeGroupingStrategies.contains(fieldGroupStrategy.getCanonicalId())));
        } else {
            FieldStrategy accountTypeStrategy = getSourceStrategiesMap().get(ACCOUNT_TYPE_KEY);
            // Assumes the account type source field is a PropertyField; any other field type fails
            // with a ClassCastException.
            String accountPropertyName = ((PropertyField) accountTypeStrategy.getField()).getPropertyName();
            reportBuilder.setContextAttribute(this, INCOME_GROUPING_STRATEGIES_CONTEXT_KEY,
                    Functions.filter(groupStrategies, fieldGroupStrategy -> {
                        if (incomeGroupingRestrictStrategies != null && incomeGroupingRestrictStrategies.contains(fieldGroupStrategy.getCanonicalId())) {
                            return false;
                        }
                        Field groupStrategyField = fieldGroupStrategy.getField();
                        // A grouping on the same property as the account type is dropped;
                        // otherwise income would be stored only under the INCOME value and cells
                        // for other account types would never find an income to divide by.
                        return !(groupStrategyField instanceof PropertyField) ||
                                !accountPropertyName.equals(((PropertyField) groupStrategyField).getPropertyName());
                    }));
        }
    }

    @Override
    public void processFiltered(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        FieldStrategy accountTypeStrategy = getSourceStrategiesMap().get(ACCOUNT_TYPE_KEY);
        FieldStrategy transactionSumStrategy = getSourceStrategiesMap().get(TRANSACTION_SUM_KEY);

        Set<FieldGroupStrategy> groupStrategies = getGroupStrategies(reportBuilder);

        for (Map<FieldStrategy, Comparable> rowMap : primaryData) {
            // Only rows whose account type is INCOME contribute; all other rows, and zero or null
            // sums, leave the accumulator untouched.
            Decimal incomeSum = AccountType.INCOME == rowMap.get(accountTypeStrategy) ? (Decimal) rowMap.get(transactionSumStrategy) : null;
            if (incomeSum != null && !incomeSum.isZero()) {
                Map<FieldGroupStrategy, Comparable> groupKey = createGroupKey(groupStrategies, rowMap);

                Map<Map<FieldGroupStrategy, Comparable>, Decimal> groupedIncomeAccumulator = getIncomeAccumulator(reportBuilder);
                Decimal accumulatedIncomeSum = groupedIncomeAccumulator.get(groupKey);

                // Rows sharing a group key are summed, so two income rows of 100 and 50 in the
                // same store group accumulate to 150.
                groupedIncomeAccumulator.put(groupKey, accumulatedIncomeSum != null
                        ? accumulatedIncomeSum.add(incomeSum)
                        : incomeSum);
            }
        }
    }

    /**
     * Возвращает комбинацию стратегий группировок, используемых при построении итоговой колонки
     */
    private Set<FieldGroupStrategy> getGroupStrategies(ReportBuilder reportBuilder) {
        return (Set<FieldGroupStrategy>) reportBuilder.getContextAttribute(this, INCOME_GROUPING_STRATEGIES_CONTEXT_KEY);
    }

    /**
     * Builds a key from only the chosen groupings; a grouping missing from valuesMap is stored
     * with a null value, so equal maps still compare equal when used as HashMap keys.
     */
    private Map<FieldGroupStrategy, Comparable> createGroupKey(Set<FieldGroupStrategy> groupStrategies, Map<? extends FieldStrategy, Comparable> valuesMap) {
        Map<FieldGroupStrategy, Comparable> groupKey = new HashMap<>();

        for (FieldGroupStrategy groupStrategy : groupStrategies) {
            groupKey.put(groupStrategy, valuesMap.get(groupStrategy));
        }
        return groupKey;
    }

    private Map<Map<FieldGroupStrategy, Comparable>, Decimal> getIncomeAccumulator(ReportBuilder reportBuilder) {
        Map<Map<FieldGroupStrategy, Comparable>, Decimal> incomeAccumulator = (Map<Map<FieldGroupStrategy, Comparable>, Decimal>) reportBuilder.getContextAttribute(this, INCOME_ACCUMULATOR_CONTEXT_KEY);
        // Created on first use and kept in the report context, so processFiltered and collapse
        // share one accumulator per report build.
        if (incomeAccumulator == null) {
            incomeAccumulator = new HashMap<>();
            reportBuilder.setContextAttribute(this, INCOME_ACCUMULATOR_CONTEXT_KEY, incomeAccumulator);
        }

        return incomeAccumulator;
    }

    @Override
    public BigDecimal collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<BigDecimal> values, boolean isSummary) {
        Map<Map<FieldGroupStrategy, Comparable>, Decimal> incomeAccumulator = getIncomeAccumulator(reportBuilder);
        Decimal incomeSum;
        // Summary cells cover several income groups, so every accumulated group that does not
        // contradict the cell's key is summed.
        if (isSummary) {
            incomeSum = Decimal.ZERO;
            for (Map.Entry<Map<FieldGroupStrategy, Comparable>, Decimal> incomeAccumulatorEntry: incomeAccumulator.entrySet()) {
                Map<FieldGroupStrategy, Comparable> incomeAccumulatorGroup = incomeAccumulatorEntry.getKey();
                boolean isSubKey = true;
                for (Map.Entry<FieldGroupStrategy, Comparable> groupKeyEntry: groupKey.entrySet()) {
                    FieldGroupStrategy key = groupKeyEntry.getKey();
                    // An accumulated group matches unless it holds a grouping that the cell's key
                    // also holds with a different value; groupings absent on either side are
                    // ignored. For a cell key {store=A} and groups {store=A, month=Jan}=100,
                    // {store=A, month=Feb}=50, {store=B}=70, the income is 150.
                    if (incomeAccumulatorGroup.containsKey(key) && !Objects.equals(groupKeyEntry.getValue(), incomeAccumulatorGroup.get(key))) {
                        isSubKey = false;
                        break;
                    }
                }

                if (isSubKey) {
                    incomeSum = incomeSum.add(incomeAccumulatorEntry.getValue());
                }
            }
        } else {
            // A regular cell is projected onto the income groupings and looked up directly;
            // groupings not present in the cell key become null and must match a row accumulated
            // with null values.
            Map<FieldGroupStrategy, Comparable> incomeKey = createGroupKey(getGroupStrategies(reportBuilder), groupKey);
            incomeSum = incomeAccumulator.get(incomeKey);
        }

        // No income, or zero income, yields an empty cell instead of a division by zero.
        if (incomeSum == null || incomeSum.isZero()) {
            return null;
        }

        FieldAggregationStrategy aggregationStrategy = (FieldAggregationStrategy) getSourceStrategiesMap().get(TRANSACTION_SUM_KEY);
        // The cell's own aggregated transaction sum is taken from the processing data summary for
        // this group key; only the first value is used.
        Collection<Comparable> sumValues = reportBuilder.getProcessingData().getSummary(
                reportBuilder.getProcessingData().newKey(groupKey)).get(aggregationStrategy);

        BigDecimal sum = sumValues.isEmpty() ? null : (BigDecimal) CollectionUtils.get(sumValues, 0);
        if (sum != null) {
            // With a cell sum of -250 and income 1000 this gives 0.2500; the sign is dropped by
            // abs.
            return sum.divide(incomeSum.toBigDecimal(), 4, /*ROUND_HALF_UP*/4).abs();
        }

        return null;
    }

    public Collection<String> getIncomeGroupingStrategies() {
        return incomeGroupingStrategies;
    }

    public void setIncomeGroupingStrategies(Collection<String> incomeGroupingStrategies) {
        this.incomeGroupingStrategies = incomeGroupingStrategies;
    }

    public Collection<String> getIncomeGroupingRestrictStrategies() {
        return incomeGroupingRestrictStrategies;
    }

    public void setIncomeGroupingRestrictStrategies(Collection<String> incomeGroupingRestrictStrategies) {
        this.incomeGroupingRestrictStrategies = incomeGroupingRestrictStrategies;
    }
}
