/*
 * Builds a query projection that groups accounting transactions by a chosen set of fields and sums
 * one value field, then turns each result row into a result defined by the subclass. A subclass
 * supplies the value field and group fields through the constructor and implements
 * transformResult. getProjection adds one projection per group field, then the value projection.
 * Its row mapper reads account, counteragent, product and department back out through the same
 * projections and passes them, with the amount, to transformResult.
 */
package resto.back.accounting.aggregation;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.User;

abstract class SimpleTransactionAggregationStrategy<TValue, TResult> implements TransactionAggregationStrategy<TResult> {

    private static final GroupField[] NO_GROUP_FIELDS = new GroupField[0];

    @NotNull
    private final ValueField valueField;
    @NotNull 
    private final GroupField[] groupFields;

    protected SimpleTransactionAggregationStrategy(@NotNull ValueField valueField, GroupField... groupFields) {
        this.valueField = valueField;
        // A null varargs array becomes the shared empty array, and a non-null one is copied, so
        // later changes to the caller's array cannot alter the grouping.
        this.groupFields = groupFields == null ? NO_GROUP_FIELDS : Arrays.copyOf(groupFields, groupFields.length);
    }

    @Nullable
    @Override
    public TypedProjection<TResult> getProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        TypedProjection<?> projValue = valueField.getProjection(atQueryType);
        ProjectionBuilder builder = new ProjectionBuilder();
        for (GroupField groupField : groupFields) {
            builder.append(groupField.getProjection(atQueryType));
        } 
        builder.append(projValue);
        return builder.build(rawResult -> {
            CriteriaResult result = (CriteriaResult)rawResult;
            // All four group fields are read whatever groupFields holds, each with null as the
            // fallback argument, so transformResult must accept null for any of them.
            Account account = result.get(GroupField.ACCOUNT.getProjection(atQueryType), null);
            User counteragent = result.get(GroupField.COUNTERAGENT.getProjection(atQueryType), null);
            Product product = result.get(GroupField.PRODUCT.getProjection(atQueryType), null);
            DepartmentEntity department = result.get(GroupField.DEPARTMENT.getProjection(atQueryType), null);
            @SuppressWarnings("unchecked")
            TValue amount = (TValue)result.get(projValue);
            return transformResult(account, counteragent, product, department, amount);
        });
    }

    @Nullable
    protected abstract TResult transformResult(@Nullable Account account, 
                                               @Nullable User counteragent,
                                               @Nullable Product product,
                                               @Nullable DepartmentEntity department,
                                               @Nullable TValue amount);

    @Override
    public boolean containsCounterPartProjection() {
        return Arrays.stream(groupFields).anyMatch(GroupField::isCounterPart);
    }
}
