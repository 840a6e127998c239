/*
 * The profit and loss report: a tree of P&L nodes over the report's period, one data column per
 * date, department and conception key followed by the total, and the keys of the columns in the
 * same order.
 */
package resto.back.reports.pnl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.back.reports.TreeReport;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class ProfitAndLossReport extends TreeReport {

    private Date dateFrom;
    private Date dateTo;
    /**
     * Ключи колонок данных (дата, подразделение, концепция).
     */
    private List<DateDepartmentConceptionStructure> columnsMetaInformation = new ArrayList<>();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProfitAndLossReport() {
    }

    public ProfitAndLossReport(Date printDate, Date dateFrom, Date dateTo) {
        super(printDate, "ProfitAndLossReport");
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public List<DateDepartmentConceptionStructure> getColumnsMetaInformation() {
        return columnsMetaInformation;
    }

    public void setColumnsMetaInformation(List<DateDepartmentConceptionStructure> columnsMetaInformation) {
        this.columnsMetaInformation = columnsMetaInformation;
    }
}
