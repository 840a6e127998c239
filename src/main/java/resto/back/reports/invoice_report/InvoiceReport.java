/*
 * Sums incoming invoice transactions of a period into one row per supplier, product or store,
 * depending on the group type, plus a bottom total row. Rows hold the incoming amount, the sum
 * and the VAT sum and are ordered by the group name. Only invoice transactions that bring goods
 * to one of the given stores count; a null store collection means all stores. build() must be
 * called before the report is read.
 */
package resto.back.reports.invoice_report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.RestoReport;
import resto.back.reports.RowAnchor;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.hibernate.TypedCriteria;
import resto.utils.ColumnType;
import resto.utils.DateUtils;

@DataClass
public class InvoiceReport extends RestoReport {

    private LocalDate dateFrom;
    private LocalDate dateTo;
    @Nullable
    private Collection<Store> stores;
    private InvoiceReportGroupType groupType;

    private ReportColumn columnName;
    private ReportColumn columnAmount;
    private ReportColumn columnSum;
    private ReportColumn columnSumNds;

    @SuppressWarnings("UnusedDeclaration")
    protected InvoiceReport() {
    }

    public InvoiceReport(@NotNull LocalDate dateFrom, @NotNull LocalDate dateTo, @Nullable Collection<Store> stores,
                         @NotNull InvoiceReportGroupType groupType) {
        super(new Date(), "InvoiceReport");
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.stores = stores;
        this.groupType = groupType;
        allowSort = true;
        columnName = addColumn(createColumn(groupType.name().toLowerCase(), ColumnType.STRING));
        columnAmount = addColumn(createColumn("amount", ColumnType.AMOUNT));
        columnSum = addColumn(createColumn("sum", ColumnType.MONEY));
        columnSumNds = addColumn(createColumn("sumNds", ColumnType.MONEY));
        columnName.setSortable(true);
        columnAmount.setSortable(true);
        columnSum.setSortable(true);
        columnSumNds.setSortable(true);
    }

    public void build() {
        List<AccountingTransaction> transactions = TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
                .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.INVOICE))
                .list();

        Map<String, BigDecimal[]> totalsByName = new HashMap<>();
        for (AccountingTransaction transaction : transactions) {
            if (stores != null && !stores.contains(transaction.getAccountTo())) {
                continue;
            }
            // Index 0 holds the amount, 1 the sum and 2 the VAT sum.
            BigDecimal[] totals = totalsByName.computeIfAbsent(getGroupName(transaction), name -> new BigDecimal[3]);
            totals[0] = add(totals[0], transaction.getAmountTo());
            totals[1] = add(totals[1], transaction.getSum());
            totals[2] = add(totals[2], transaction.getSumNds());
        }

        List<String> names = new ArrayList<>(totalsByName.keySet());
        names.sort(Comparator.naturalOrder());
        BigDecimal totalSum = null;
        BigDecimal totalSumNds = null;
        for (String name : names) {
            BigDecimal[] totals = totalsByName.get(name);
            ReportRow row = addRow(new ReportRow(0, 0, ReportRowType.LEAF));
            set(row, columnName, name);
            // Amounts of different products do not add up, so only product rows show them.
            if (groupType == InvoiceReportGroupType.PRODUCT) {
                set(row, columnAmount, totals[0]);
            }
            set(row, columnSum, totals[1]);
            set(row, columnSumNds, totals[2]);
            totalSum = add(totalSum, totals[1]);
            totalSumNds = add(totalSumNds, totals[2]);
        }

        ReportRow totalRow = addRow(new ReportRow(0, 0, ReportRowType.GROUP_TOTAL));
        totalRow.setAnchor(RowAnchor.BOTTOM);
        set(totalRow, columnSum, totalSum);
        set(totalRow, columnSumNds, totalSumNds);
    }

    /**
     * Name of the supplier, product or store the transaction belongs to; the empty string when it
     * has none.
     */
    @NotNull
    private String getGroupName(@NotNull AccountingTransaction transaction) {
        String name;
        switch (groupType) {
            case SUPPLIER:
                name = transaction.getCounteragentFrom() != null ? transaction.getCounteragentFrom().getName() : null;
                break;
            case PRODUCT:
                name = transaction.getProductTo() != null ? transaction.getProductTo().getName() : null;
                break;
            case STORE:
            default:
                name = transaction.getAccountTo() != null ? transaction.getAccountTo().getName() : null;
                break;
        }
        return name != null ? name : "";
    }

    @Nullable
    private static BigDecimal add(@Nullable BigDecimal total, @Nullable BigDecimal value) {
        if (value == null) {
            return total;
        }
        return total == null ? value : total.add(value);
    }

    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    @Nullable
    public Collection<Store> getStores() {
        return stores;
    }

    public InvoiceReportGroupType getGroupType() {
        return groupType;
    }
}
