/*
 * Groups transaction rows by the transaction type column and labels every resulting row with a
 * fixed debit/credit pair, one side for each transaction part. It needs no context preparation,
 * and it cannot be used on the optimized start-balance subreport path.
 */
package resto.back.reports.olap.custom.transactions;

import java.util.List;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSide;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.SymmetricPair;

/**
 * Группирует данные по категории проводки (ДТ, КТ).
 */
public class AccountingTransactionSideStrategy extends AccountingTransactionPartPropertyStrategy<SymmetricPair<AccountingTransactionSide>>
    implements FieldGroupStrategy<SymmetricPair<AccountingTransactionSide>, Comparable> {
    public AccountingTransactionSideStrategy() {
    }

    public AccountingTransactionSideStrategy(String id, AccountingTransactionPartsField field,
                                             ColumnType columnType, @Nullable Class<Comparable> enumClass) {
        super(id, field, columnType, enumClass);
    }

    /**
     * Nothing to prepare, because the projection reads no context attributes.
     */
    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
    }

    @NotNull
    @Override
    public ATransactionPropertyStrategy createSubReportOptimizableStrategy(AccountingTransactionQueryType atQueryType) {
        // Any use of this strategy on the optimized start-balance path ends the build with this
        // exception, so such subreports must not include it.
        throw new IllegalStateException("Non-optimizable strategy used in optimizable start balance subreport: " + this);
    }

    @Override
    public TypedProjection<SymmetricPair<AccountingTransactionSide>> getProjection(ReportBuilder reportBuilder) {
        return new TypedProjection<SymmetricPair<AccountingTransactionSide>>() {
            public void appendTo(ProjectionList projections) {
                // Grouping by TYPE makes each transaction type its own row group.
                projections.add(AccountingTransaction.TYPE.groupBy());
            }

            @Override
            public SymmetricPair<AccountingTransactionSide> transformResult(List<Object> values) {
                // The selected values are never read: FROM is always labelled DEBIT and TO CREDIT,
                // matching the FROM-then-TO order of the pairs built by the sum strategy.
                return new SymmetricPair<>(AccountingTransactionSide.DEBIT, AccountingTransactionSide.CREDIT);
            }
        };
    }
}
