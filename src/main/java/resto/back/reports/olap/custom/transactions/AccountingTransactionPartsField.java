/*
 * Field whose property is read per transaction part: the same property name is addressed under a
 * from or to path, and its default filter inherits its settings from the grouping strategy.
 */
package resto.back.reports.olap.custom.transactions;

import java.util.Locale;

import resto.back.accounting.AccountingTransaction;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.impl.property.ComparablePropertyField;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

/**
 * Поле для построения подсета проводок: составные части проводок
 */
public class AccountingTransactionPartsField<T extends Comparable<T>> extends ComparablePropertyField<T> {

    /**
     * Возвращает частичное поле.
     * @param partType тип части
     * @return частичное поле
     */
    public Property<T> getPartialProperty(AccountingTransaction.PartType partType) {
        // Lower-cases the enum name with Locale.ROOT so the path does not depend on the server
        // locale; for example, part FROM and property "amount" give "from.amount".
        return new ComparableProperty(partType.name().toLowerCase(Locale.ROOT) + "." + getProperty().getName());
    }

    @Override
    protected FieldFilterStrategy createDefaultFilterStrategy(FieldGroupStrategy groupStrategy) {
        // Id, column type and enum class come from the group strategy, so the filter and the
        // grouping address the same column.
        AccountingTransactionPartFilterStrategy filterStrategy = new AccountingTransactionPartFilterStrategy(
                groupStrategy.getId(),
                this,
                groupStrategy.getColumnType(),
                groupStrategy.getEnumClass());
        filterStrategy.setVisibility(groupStrategy.getVisibility());
        filterStrategy.setStartBalanceOptimizable(groupStrategy.isStartBalanceOptimizable());
        // The group strategy must be an AccountingTransactionPartPropertyStrategy, or this cast
        // throws ClassCastException.
        filterStrategy.setUseAlternativeIfNull(((AccountingTransactionPartPropertyStrategy)groupStrategy).isUseAlternativeIfNull());
        return filterStrategy;
    }
}
