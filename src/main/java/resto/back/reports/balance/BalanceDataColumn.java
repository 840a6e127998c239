/*
 * A money column of the balance sheet report: the balances on the column's last day, with the
 * period since the previous column.
 */
package resto.back.reports.balance;

import java.util.Date;

import resto.back.reports.ReportColumn;
import resto.back.reports.TextAligment;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.ColumnType;
import resto.utils.DateUtils;

@DataClass
public class BalanceDataColumn extends ReportColumn {

    private Date dateFrom;
    private Date dateTo;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected BalanceDataColumn() {
    }

    public BalanceDataColumn(String name, Date dateFrom, Date dateTo) {
        super(name, ColumnType.MONEY);
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        setAligment(TextAligment.RIGHT);
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }
}
