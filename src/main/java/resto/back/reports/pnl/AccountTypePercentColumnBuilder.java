/*
 * Adds after a data column the share of each row's amount in the total of one account type's node
 * (for example, income), in percent. Rows get no value when that total is zero.
 */
package resto.back.reports.pnl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountType;
import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.TextAligment;
import resto.back.reports.TreeReportNode;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.utils.ColumnType;
import resto.utils.DecimalUtils;

public class AccountTypePercentColumnBuilder implements ColumnBuilder {

    /**
     * The account type whose node's amount is the 100 percent base; getColumnData asks the
     * hierarchy for its node, which throws an illegal-argument exception for a type with no node
     * there.
     */
    @NotNull
    private final AccountType accountType;

    public AccountTypePercentColumnBuilder(@NotNull AccountType accountType) {
        this.accountType = accountType;
    }

    @Override
    public ReportColumn createColumn(ProfitAndLossAccountHierarchy hierarchy, ProfitAndLossDataColumn dataColumn) {
        ReportColumn column = new ReportColumn("% " + LocalizationUtil.getEnumName(accountType), ColumnType.PERCENT);
        column.setAligment(TextAligment.RIGHT);
        return column;
    }

    @Override
    public Map<ReportRow, BigDecimal> getColumnData(ProfitAndLossAccountHierarchy hierarchy, Map<TreeReportNode, BigDecimal> columnData,
                                                    ProfitAndLossReport report, ProfitAndLossDataColumn dataColumn) {
        Map<ReportRow, BigDecimal> result = new HashMap<>();
        // The base is found by scanning the report rows for the row whose id column holds the type
        // node's id; the first such row wins, and base stays null when none matches.
        Guid baseNodeId = hierarchy.getAccountTypeNode(accountType).getId();
        BigDecimal base = null;
        for (ReportRow row : report.getReportRows()) {
            if (baseNodeId.equals(report.getGuid(row, report.getIdColumn()))) {
                base = report.getBigDecimal(row, dataColumn);
                break;
            }
        }
        // A null or zero base returns an empty map, so every row is left without a value and no
        // division by zero happens.
        if (DecimalUtils.isNullOrZero(base)) {
            return result;
        }
        for (ReportRow row : report.getReportRows()) {
            BigDecimal value = report.getBigDecimal(row, dataColumn);
            if (value != null) {
                // Moving the point two places gives percent: a row value of 250 against a base of
                // 1000 becomes 25000 / 1000 = 25. The base row itself gets 100, and rows with a
                // null value are skipped.
                result.put(row, DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(value.movePointRight(2), base));
            }
        }
        return result;
    }
}
