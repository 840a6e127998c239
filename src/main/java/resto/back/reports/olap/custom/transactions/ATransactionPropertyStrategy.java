/*
 * Abstract base for report field strategies that read one side of an accounting transaction,
 * chosen by an AccountingTransactionQueryType held in a mutable field. Subclasses receive the
 * query type through the constructor or the setter and consult it when they build projections. The
 * static getCoalesceProperty builds a property that prefers one side's value and falls back to the
 * other side's value.
 */
package resto.back.reports.olap.custom.transactions;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.hibernate.FunctionGroupProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.type.ReferenceEntityType;
import resto.utils.ColumnType;

public abstract class ATransactionPropertyStrategy<TProj, TResult extends Comparable> extends
        AbstractPropertyFieldStrategy<TProj, TResult, PropertyField> {
    /**
     * Selects which transaction part subclass projections read; the no-argument constructor leaves
     * it null until setAccountingTransactionQueryType is called.
     */
    @NotNull
    AccountingTransactionQueryType accountingTransactionQueryType;

    protected ATransactionPropertyStrategy() {
        this.accountingTransactionQueryType = null;
    }

    protected ATransactionPropertyStrategy(String id, PropertyField field, ColumnType columnType,
                                           @Nullable Class<TResult> enumClass,
                                           @NotNull AccountingTransactionQueryType atQueryType) {
        super(id, field, columnType, enumClass);
        this.accountingTransactionQueryType = atQueryType;
    }

    @NotNull
    public static Property<Object> getCoalesceProperty(@NotNull Field field,
                                                       @NotNull AccountingTransactionQueryType atQueryType) {
        // Only TO and FROM have a main part and a counterpart here; any other query type fails at
        // once with a message naming the type and the field id.
        if (atQueryType != AccountingTransactionQueryType.TO && atQueryType != AccountingTransactionQueryType.FROM)
            throw new IllegalArgumentException(
                    String.format("Bad AccountingTransactionQueryType for coalesce property [%s]: [%s]",
                            atQueryType, field.getId()));
        AccountingTransaction.Part part = atQueryType.getPartProperties(true);
        Property<Object> mainProperty = part.getProperty(field.getId());
        AccountingTransaction.Part counterPartProperties = atQueryType.getCounterPartProperties();
        Property<Object> secondaryProperty = counterPartProperties.getProperty(field.getId());
        // The SQL coalesce yields the value from the part returned by getPartProperties(true), and
        // only where that value is null does it fall back to the counterpart's value for the same
        // field id.
        return new FunctionGroupProperty("coalesce(?, ?)", Arrays.asList(mainProperty, secondaryProperty),
                ReferenceEntityType.CUSTOM_TYPE);
    }

    @NotNull
    public AccountingTransactionQueryType getAccountingTransactionQueryType() {
        return accountingTransactionQueryType;
    }

    public void setAccountingTransactionQueryType(
        @NotNull AccountingTransactionQueryType accountingTransactionQueryType
    ) {
        this.accountingTransactionQueryType = accountingTransactionQueryType;
    }

}
