/*
 * A money column of the profit and loss report with the period its amounts cover.
 */
package resto.back.reports.pnl;

import java.util.Date;

import resto.back.reports.ReportColumn;
import resto.back.reports.TextAligment;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.ColumnType;
import resto.utils.DateUtils;

@DataClass
public class ProfitAndLossDataColumn extends ReportColumn {

    private Date dateFrom;
    private Date dateTo;

    /**
     * Leaves both dates null; the public constructor below is the one that sets the money type and
     * right alignment.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProfitAndLossDataColumn() {
    }

    /**
     * The dates are stored through DateUtils.copyDate, and the column always has the money type,
     * so each amount shows as a right-aligned money value.
     */
    public ProfitAndLossDataColumn(String name, Date dateFrom, Date dateTo) {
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
