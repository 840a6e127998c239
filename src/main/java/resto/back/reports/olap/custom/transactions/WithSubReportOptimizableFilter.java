/*
 * A filter that the start-balance report can replace, for each accounting transaction query type,
 * with a filter on that query type's table.
 */
package resto.back.reports.olap.custom.transactions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.olap.engine.FieldFilterStrategy;

public interface WithSubReportOptimizableFilter {

    /**
     * Filter that applies this filter's criteria through the given query type.
     */
    @Nullable
    FieldFilterStrategy createSubReportOptimizableFilter(@NotNull AccountingTransactionQueryType atQueryType);
}
