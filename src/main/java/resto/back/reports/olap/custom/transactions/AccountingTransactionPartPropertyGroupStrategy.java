/*
 * Groups report rows by a field's value on both transaction parts at once. The query groups by the
 * from property and the to property, and each result row yields a SymmetricPair of the two values,
 * which the parent class later reads and splits. For sub-report optimization it is replaced by an
 * ATransactionPropertyGroupStrategy bound to one query type.
 */
package resto.back.reports.olap.custom.transactions;

import java.util.List;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.SymmetricPair;

public class AccountingTransactionPartPropertyGroupStrategy extends
        AccountingTransactionPartPropertyStrategy<Object> implements FieldGroupStrategy<Object, Comparable> {

    public AccountingTransactionPartPropertyGroupStrategy() {
    }

    public AccountingTransactionPartPropertyGroupStrategy(String id,
                                                          AccountingTransactionPartsField field,
                                                          ColumnType columnType, @Nullable Class<Comparable> enumClass) {
        super(id, field, columnType, enumClass);
    }

    @Override
    public TypedProjection getProjection(ReportBuilder reportBuilder) {
        // Both group-by columns go into a nested list that is appended as one unit, so they stay
        // next to each other with from first and to second.
        final ProjectionList projectionList = Projections.projectionList();
        projectionList.add(getField().getPartialProperty(AccountingTransaction.PartType.FROM).groupBy());
        projectionList.add(getField().getPartialProperty(AccountingTransaction.PartType.TO).groupBy());
        return new TypedProjection<SymmetricPair>() {
            public void appendTo(ProjectionList rootPL) {
                rootPL.add(projectionList);
            }

            @Override
            public SymmetricPair transformResult(List<Object> resultColumns) {
                // Column 0 holds the from value and column 1 the to value, in the order they were
                // added above.
                return new SymmetricPair(resultColumns.get(0), resultColumns.get(1));
            }
        };
    }

    @NotNull
    @Override
    public ATransactionPropertyStrategy createSubReportOptimizableStrategy(AccountingTransactionQueryType atQueryType) {
        return new ATransactionPropertyGroupStrategy(this, atQueryType);
    }
}
