/*
 * Turns one grouped accounting query into a map from GroupKey to a value, where the group columns
 * and the value column are chosen at construction time. getProjection appends one projection for
 * each GroupField and then the ValueField projection. Each result row is then turned into a
 * single-entry AmountMap, keyed by a partial key that holds only the grouped dimensions.
 * getResultGroup wraps the same value result group that each per-row map is created with, so
 * per-row maps and the result space agree.
 */
package resto.back.accounting.aggregation;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;

/**
 * Группировка по ключу, значение достается через проекцию.
 *
 * @param <TValue> тип значения
 */
public class CustomGroupedTransactionAggregationStrategy<TValue> implements
        TransactionAggregationStrategy<AmountMap<GroupKey, TValue>> {

    @NotNull
    private final ValueField valueField;
    @NotNull
    private final Collection<GroupField> groupFields;

    public CustomGroupedTransactionAggregationStrategy(@NotNull final ValueField valueField, @NotNull final Collection<GroupField> groupFields) {
        this.valueField = valueField;
        this.groupFields = groupFields;
    }

    @Override
    public DecimalVectorSpace<AmountMap<GroupKey, TValue>> getResultGroup() {
        // AmountMapVectorSpace is not typed by GroupKey and TValue, so the unchecked conversion is
        // needed to present it as the typed space; it is not checked at run time.
        return new AmountMapVectorSpace(valueField.getResultGroup());
    }

    @Override
    public TypedProjection<AmountMap<GroupKey, TValue>> getProjection(@NotNull final AccountingTransactionQueryType atQueryType) {
        final TypedProjection<?> projValue = valueField.getProjection(atQueryType);
        final ProjectionBuilder builder = new ProjectionBuilder();
        // Group columns go in first and the value column last; each row is later read by
        // projection object, not by position.
        for (final GroupField groupField : groupFields) {
            builder.append(groupField.getProjection(atQueryType));
        }
        builder.append(projValue);
        return builder.build(given -> {
            final CriteriaResult result = (CriteriaResult) given;
            final GroupKey partialKey = GroupKey.newPartialKey(groupFields, atQueryType, result);
            // A row whose value column is null throws NullPointerException; the message supplier
            // names the value and group fields and runs only on failure.
            final Object amountObject = Objects.requireNonNull(result.get(projValue), () -> String.format("Null result when selecting %s grouped by %s", valueField, groupFields));
            final AmountMap<GroupKey, TValue> amountMap = AmountMap.newInstance(valueField.getResultGroup());
            // For example, a row with account A and amount 5, grouped by {ACCOUNT}, yields the map
            // {(A, null, …): 5}.
            amountMap.add(partialKey, valueField.readValue(amountObject));
            return amountMap;
        });
    }

    @Override
    public boolean containsCounterPartProjection() {
        // Of the GroupField constants, only COUNTERPART_ACCOUNT has counterPart set, so this is
        // true exactly when that field is among the groupings.
        return groupFields.stream().anyMatch(GroupField::isCounterPart);
    }
}
