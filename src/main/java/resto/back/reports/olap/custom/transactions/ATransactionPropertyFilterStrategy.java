/*
 * Rewrites a base field filter so that it applies to a property of the chosen accounting
 * transaction part. createCriterion maps the field's property to the part's property of the same
 * name. When useAlternativeIfNull is set and the query type has a to-flag, it uses the coalesce
 * property instead. FilterCriteria then builds the criterion from that property.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Objects;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.back.reports.olap.engine.impl.property.TypicalFieldFilterStrategy;
import resto.db.hibernate.Property;

public class ATransactionPropertyFilterStrategy
        extends TypicalFieldFilterStrategy<Comparable<?>, Comparable<?>, PropertyField<?>> {

    @NotNull
    private AccountingTransactionQueryType accountingTransactionQueryType;

    private boolean useAlternativeIfNull;

    public ATransactionPropertyFilterStrategy() {
        // The no-arg constructor leaves the query type null, so setAccountingTransactionQueryType
        // must be called before createCriterion.
        accountingTransactionQueryType = null;
    }

    public ATransactionPropertyFilterStrategy(TypicalFieldFilterStrategy<Comparable<?>, Comparable<?>, ?> base,
                                              @NotNull AccountingTransactionQueryType atQueryType,
                                              boolean useAlternativeIfNull) {
        // The id, field, column type, enum class and filtering values provider are all taken from
        // the base strategy.
        super(base.getId(), base.getField(), base.getColumnType(), base.getEnumClass());
        this.accountingTransactionQueryType = atQueryType;
        this.useAlternativeIfNull = useAlternativeIfNull;
        setFilteringValuesProvider(base.getFilteringValuesProvider());
    }

    @Override
    public boolean isInMemoryFilterRequired() {
        // Returns true for every instance, whatever the query type or field.
        return true;
    }

    @Override
    public Criterion createCriterion(FilterCriteria criteria) {
        Property property = getProperty();
        // A field with no property yields a null criterion.
        if (property != null) {
            Function<Comparable<?>, Collection<Comparable<?>>> inverseFunction = getInverseFunction();

            // Fails with this message when the query type returns no part properties; a null query
            // type fails one step earlier with a NullPointerException.
            AccountingTransaction.Part transactionPart = Objects.requireNonNull(
                    accountingTransactionQueryType.getPartProperties(true),
                    () -> "accountingTransactionQueryType is not initialized");
            Property<?> transactionPartProperty = transactionPart.getProperty(property.getName());
            if (useAlternativeIfNull && accountingTransactionQueryType.getToFlag() != null)
                transactionPartProperty = ATransactionPropertyStrategy
                        .getCoalesceProperty(getField(), accountingTransactionQueryType);

            // When an inverse function exists, it is passed to the two-argument createCriterion
            // together with the part property.
            return inverseFunction != null ?
                    criteria.createCriterion(transactionPartProperty, inverseFunction) :
                    criteria.createCriterion(transactionPartProperty);
        }
        return null;
    }

    @NotNull
    public AccountingTransactionQueryType getAccountingTransactionQueryType() {
        return accountingTransactionQueryType;
    }

    public void setAccountingTransactionQueryType(@NotNull AccountingTransactionQueryType accountingTransactionQueryType) {
        this.accountingTransactionQueryType = accountingTransactionQueryType;
    }
}
