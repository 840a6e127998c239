/*
 * Adds a derived column after a data column of the profit and loss report: createColumn makes the
 * column, getColumnData gives its values by report row.
 */
package resto.back.reports.pnl;

import java.math.BigDecimal;
import java.util.Map;

import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.TreeReportNode;

public interface ColumnBuilder {

    ReportColumn createColumn(ProfitAndLossAccountHierarchy hierarchy, ProfitAndLossDataColumn dataColumn);

    Map<ReportRow, BigDecimal> getColumnData(ProfitAndLossAccountHierarchy hierarchy, Map<TreeReportNode, BigDecimal> columnData,
                                             ProfitAndLossReport report, ProfitAndLossDataColumn dataColumn);
}
