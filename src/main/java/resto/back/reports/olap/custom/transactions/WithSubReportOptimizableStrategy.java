/*
 * A strategy that the start-balance report can replace, for each accounting transaction query
 * type, with a strategy reading the same value from that query type's table.
 */
package resto.back.reports.olap.custom.transactions;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.AccountingTransactionQueryType;

public interface WithSubReportOptimizableStrategy {

    /**
     * Strategy that reads this strategy's value through the given query type.
     */
    ATransactionPropertyStrategy createSubReportOptimizableStrategy(@NotNull AccountingTransactionQueryType atQueryType);
}
