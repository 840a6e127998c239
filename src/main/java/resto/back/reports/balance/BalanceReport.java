/*
 * The balance sheet report: a tree of balance nodes with one column per date, built from the
 * given start date. It names the node of the current net income, which the client treats apart.
 */
package resto.back.reports.balance;

import java.util.Date;

import resto.back.reports.TreeReport;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class BalanceReport extends TreeReport {

    private Date dateFrom;
    private Guid netIncomeNodeId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected BalanceReport() {
    }

    public BalanceReport(Date printDate, Date dateFrom, Guid netIncomeNodeId) {
        super(printDate, "BalanceReport");
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.netIncomeNodeId = netIncomeNodeId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Guid getNetIncomeNodeId() {
        return netIncomeNodeId;
    }
}
