/*
 * Lists the accounting transactions of one counteragent over a period, one leaf row per
 * transaction in date order, followed by a bottom total row. A transaction whose TO side names the
 * counteragent counts as a debit of the counteragent, one whose FROM side names it as a credit; a
 * transaction naming it on both sides fills both columns. build() must be called before the report
 * is read.
 */
package resto.back.reports.counteragent;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.RestoReport;
import resto.back.reports.RowAnchor;
import resto.db.DataClass;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.ColumnType;
import resto.utils.log4j.RestoLogger;

@DataClass
public class CounteragentReport extends RestoReport {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private User counteragent;
    /** Read by build() alone, so it is not sent with the report. */
    @Transient
    private IntervalCriteria<Date> dateCriteria;

    private ReportColumn columnDate;
    private ReportColumn columnNumber;
    private ReportColumn columnType;
    private ReportColumn columnAccount;
    private ReportColumn columnComment;
    private ReportColumn columnDebit;
    private ReportColumn columnCredit;
    private ReportColumn columnBalance;

    @SuppressWarnings("UnusedDeclaration")
    protected CounteragentReport() {
    }

    public CounteragentReport(@NotNull User counteragent, @NotNull IntervalCriteria<Date> dateCriteria) {
        super(new Date(), "CounteragentReport");
        this.counteragent = counteragent;
        this.dateCriteria = dateCriteria;
        allowSort = true;
        setupColumns();
    }

    private void setupColumns() {
        columnDate = addColumn(createColumn("date", ColumnType.DATETIME));
        columnNumber = addColumn(createColumn("number", ColumnType.STRING));
        columnType = addColumn(createColumn("type", ColumnType.ENUM));
        columnAccount = addColumn(createColumn("account", ColumnType.STRING));
        columnComment = addColumn(createColumn("comment", ColumnType.STRING));
        columnDebit = addColumn(createColumn("debit", ColumnType.MONEY));
        columnCredit = addColumn(createColumn("credit", ColumnType.MONEY));
        // Running debit minus credit since the period start; not sortable, since it only makes
        // sense in date order.
        columnBalance = addColumn(createColumn("balance", ColumnType.MONEY));
        columnDate.setSortable(true);
        columnNumber.setSortable(true);
        columnType.setSortable(true);
        columnAccount.setSortable(true);
        columnDebit.setSortable(true);
        columnCredit.setSortable(true);
    }

    public void build() {
        List<AccountingTransaction> transactions = TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                .add(HibernateUtil.or(
                        AccountingTransaction.FROM.getCounteragent().isEqualTo(counteragent),
                        AccountingTransaction.TO.getCounteragent().isEqualTo(counteragent)))
                .addOrder(AccountingTransaction.DATE, true)
                .list();
        LOG.debug.format("Counteragent report for %s: %d transactions", counteragent, transactions.size());

        BigDecimal totalDebit = BigDecimal.ZERO;
        BigDecimal totalCredit = BigDecimal.ZERO;
        for (AccountingTransaction transaction : transactions) {
            BigDecimal sum = transaction.getSum();
            if (sum == null) {
                continue;
            }
            boolean debit = counteragent.equals(transaction.getCounteragentTo());
            boolean credit = counteragent.equals(transaction.getCounteragentFrom());
            ReportRow row = addRow(new ReportRow(0, 0, ReportRowType.LEAF));
            set(row, columnDate, transaction.getDate());
            set(row, columnNumber, transaction.getNum());
            setValue(row, columnType, transaction.getType());
            // The account shown is the one on the counteragent's side; the TO side wins when both
            // sides name the counteragent.
            Account account = debit ? transaction.getAccountTo() : transaction.getAccountFrom();
            set(row, columnAccount, account != null ? account.getName() : null);
            set(row, columnComment, transaction.getComment());
            if (debit) {
                set(row, columnDebit, sum);
                totalDebit = totalDebit.add(sum);
            }
            if (credit) {
                set(row, columnCredit, sum);
                totalCredit = totalCredit.add(sum);
            }
            set(row, columnBalance, totalDebit.subtract(totalCredit));
        }

        ReportRow totalRow = addRow(new ReportRow(0, 0, ReportRowType.GROUP_TOTAL));
        totalRow.setAnchor(RowAnchor.BOTTOM);
        set(totalRow, columnDebit, totalDebit);
        set(totalRow, columnCredit, totalCredit);
        set(totalRow, columnBalance, totalDebit.subtract(totalCredit));
    }

    public User getCounteragent() {
        return counteragent;
    }

    public IntervalCriteria<Date> getDateCriteria() {
        return dateCriteria;
    }
}
