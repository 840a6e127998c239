/*
 * Groups report rows by a property of the accounting transaction part that the query type selects,
 * and returns it as a typed group-value projection.
 */
package resto.back.reports.olap.custom.transactions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

public class ATransactionPropertyGroupStrategy
        extends ATransactionPropertyStrategy<Object, Comparable>
        implements FieldGroupStrategy<Object, Comparable> {

    /**
     * Defaults to false and is set only by the constructor that takes a part group strategy.
     */
    private boolean useAlternativeIfNull;

    public ATransactionPropertyGroupStrategy() {
    }

    public ATransactionPropertyGroupStrategy(String id, PropertyField<?> field,
                                             ColumnType columnType, @Nullable Class<Comparable> enumClass,
                                             @NotNull AccountingTransactionQueryType atQueryType) {
        super(id, field, columnType, enumClass, atQueryType);
    }

    public ATransactionPropertyGroupStrategy(AccountingTransactionPartPropertyGroupStrategy base,
                                             AccountingTransactionQueryType atQueryType) {
        this(base.getId(), base.getField(), base.getColumnType(), base.getEnumClass(), atQueryType);
        setReadFunction(base.getReadFunction());
        // The delegated constructor takes id, field, column type and enum class; the read function
        // and this flag are copied from the base afterwards.
        useAlternativeIfNull = base.isUseAlternativeIfNull();
    }

    @Override
    public TypedProjection<Object> getProjection(ReportBuilder reportBuilder) {
        // When the option is on and the query type has a to-flag, rows group by the coalesce
        // property; otherwise they group by the part property named by the field id.
        if (useAlternativeIfNull && accountingTransactionQueryType.getToFlag() != null)
            return getCoalesceProperty(getField(), accountingTransactionQueryType).typedGroupValue();

        AccountingTransaction.Part part = accountingTransactionQueryType.getPartProperties(true);
        Property<Object> property = part.getProperty(getField().getId());
        return property.typedGroupValue();
    }
}
