/*
 * Base for employee reports that adds money columns from EmployeeReportColumnDefinition entries
 * and routes transactions to them. addAdditionalColumn registers each definition together with its
 * column. getColumn picks the destination column for a transaction and penalty type, falling back
 * to the subclass's receipts-payment or other-payments column. Only the two-argument constructor
 * creates the definition list and the column map.
 */
package resto.back.employees.reports;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.employees.MissPenalty;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.SchedulePenalty;
import resto.back.reports.ReportRow;
import resto.back.reports.RestoReport;
import resto.back.reports.TextAligment;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.utils.ColumnType;
import resto.utils.DecimalUtils;

@DataClass
public abstract class EmployeeReport extends RestoReport
{
    /**
     * Kept in registration order; getColumn scans it in this order, and the order decides ties.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EmployeeReportColumnDefinition> columnDefinitions;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<EmployeeReportColumnDefinition, EmployeeReportColumn> additionalColumns;

    protected EmployeeReport()
    {
    }

    protected EmployeeReport(Date printDate, String reportName)
    {
        super(printDate, reportName);
        columnDefinitions = new ArrayList<>();
        additionalColumns = new HashMap<>();
    }

    /**
     * A null name makes the column hidden, and numeric data types get group and total sums.
     */
    protected EmployeeReportColumn addCol(@Nullable String name, ColumnType type, @Nullable TextAligment aligment,
                                          EmployeeReportColumnGroup columnGroup)
    {
        EmployeeReportColumn column = new EmployeeReportColumn(name, type, columnGroup);
        if (name == null)
        {
            column.setDisplayable(false);
        }
        column.setAligment(aligment);
        if (Number.class.isAssignableFrom(type.getDataType()))
        {
            column.setShowGroupSum(true);
            column.setShowTotalSum(true);
        }
        return addColumn(column);
    }

    protected EmployeeReportColumn addCol(String code, String name, ColumnType type, TextAligment aligment,
                                          EmployeeReportColumnGroup columnGroup)
    {
        EmployeeReportColumn col = addCol(name, type, aligment, columnGroup);
        col.setCode(code);
        return col;
    }

    /**
     * Writes dividend × 100 / divisor into the percent column. For 25 and 200 that gives 2500 /
     * 200 = 12.5. The cell is left untouched when either value is null or the divisor is not
     * positive.
     */
    protected void calcPercent(ReportRow row, EmployeeReportColumn dividentColumn,
                               EmployeeReportColumn divisorColumn,
                               EmployeeReportColumn percentColumn)
    {
        BigDecimal divisor = getBigDecimal(row, divisorColumn);
        BigDecimal divident = getBigDecimal(row, dividentColumn);
        if (divisor != null && divident != null && divisor.signum() > 0)
            set(row, percentColumn, DecimalUtils.MATH_MONEY_STRATEGY.divide(divident.movePointRight(2), divisor));
    }

    protected abstract EmployeeReportColumn getColumnReceiptsPayment();

    protected abstract EmployeeReportColumn getOtherPaymentsColumn();

    /**
     * Tariff-percent and incentive payments always go to the receipts column. Penalties are
     * flagged by kind so that definitions for late, early or missed work can be matched.
     */
    protected EmployeeReportColumn getColumn(TransactionType trType, @Nullable PenaltyOrBonusType penType)
    {
        if (trType == TransactionType.TARIFF_PERCENT || trType == TransactionType.INCENTIVE_PAYMENT)
        {
            return getColumnReceiptsPayment();
        }

        boolean missPenaltyColumn = false;
        boolean lateComingPenalty = false;
        boolean earlyLeavingPenalty = false;
        if (trType == TransactionType.PENALTY)
        {
            if (penType instanceof SchedulePenalty)
            {
                switch (((SchedulePenalty) penType).getType())
                {
                    case EARLY:
                        earlyLeavingPenalty = true;
                        break;
                    case LATE:
                        lateComingPenalty = true;
                        break;
                }
            }
            if (penType instanceof MissPenalty)
            {
                missPenaltyColumn = true;
            }
        }

        EmployeeReportColumnDefinition match = null;
        for (EmployeeReportColumnDefinition definition : columnDefinitions)
        {
            // A definition matching the penalty type or its flagged kind always wins, even over an
            // earlier match, so the last such definition is used. A generic definition listing the
            // transaction type is used only while nothing has matched yet, and only if it is not
            // flagged for late, early or missed work. For example, a LATE schedule penalty goes to
            // a late-coming definition even if a generic PENALTY definition comes first.
            if (penType != null
                    && (definition.getPenaltyOrBonusType() == penType
                    || earlyLeavingPenalty && definition.isEarlyLeavingPenalty()
                    || lateComingPenalty && definition.isLateComingPenalty()
                    || missPenaltyColumn && definition.isMissPenalty())
                    || match == null
                    && definition.getTransactionTypes().contains(trType)
                    && !definition.isEarlyLeavingPenalty()
                    && !definition.isLateComingPenalty()
                    && !definition.isMissPenalty())
            {
                match = definition;
            }
        }
        // Transactions with no matching definition fall into the other-payments column.
        return match == null ? getOtherPaymentsColumn() : additionalColumns.get(match);
    }

    protected void addAdditionalColumn(EmployeeReportColumnDefinition definition)
    {
        columnDefinitions.add(definition);

        // Definitions that include PENALTY are placed in the penalty group, all others in the
        // transactions group.
        EmployeeReportColumn column = addCol(definition.getName(), ColumnType.MONEY, TextAligment.RIGHT,
                definition.getTransactionTypes().contains(TransactionType.PENALTY) ? EmployeeReportColumnGroup.PENALTY : EmployeeReportColumnGroup.TRANSACTIONS);
        // The code is taken from the penalty type's notation if one is set. Otherwise it is the
        // short name of the only transaction type, or empty when there are several.
        column.setCode(definition.getPenaltyOrBonusType() != null ? definition.getPenaltyOrBonusType().getNotationLocal()
                : definition.getTransactionTypes().size() == 1
                ? LocalizationUtil.getEnumResource(Iterables.getOnlyElement(definition.getTransactionTypes()), "SHORTNAME") // короткая надпись на колонку отчёта
                : ""
        );
        additionalColumns.put(definition, column);
    }

    @org.jetbrains.annotations.NotNull
    public Map<EmployeeReportColumnDefinition, EmployeeReportColumn> getAdditionalColumns()
    {
        return this.additionalColumns;
    }
}
