/*
 * Extends the DataSet table with report metadata (print date, company name, localized report name
 * and code) and an ordered list of bands. Row and column insertion are overridden to accept only
 * ReportRow and ReportColumn, so the typed unmodifiable views from getReportRows and
 * getReportColumns stay consistent. Subclasses use createColumn for localized columns and
 * countTotalSum to fill a total row.
 */
package resto.back.reports;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.NonNls;

import resto.back.employees.reports.EmployeeReportColumn;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.utils.ColumnType;
import resto.utils.DataSet;
import resto.utils.DataSetColumn;
import resto.utils.DataSetRow;
import resto.utils.DateUtils;
import resto.utils.Exceptions;

@DataClass
public class RestoReport extends DataSet {

    private Date printDate;
    private String companyName;
    private String reportName;
    private String reportCode;
    
    /** Разделы в отчете */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ReportBand> bands;
    private boolean autoWidth = false;
    /** Можно ли сортировать отчет или нельзя, по-умолчанию нет */
    protected boolean allowSort = false;

    public RestoReport() {
    }

    /**
     * Each report gets a fresh Guid as its DataSet id; the print date is copied, and the company
     * name is read once at construction.
     */
    public RestoReport(Date printDate, String reportCode) {
        super(Guid.next());
        this.bands = new ArrayList<ReportBand>();
        this.printDate = DateUtils.copyDate(printDate);
        this.companyName = CafeSetup.getCompanyName();
        this.reportCode = reportCode;
        // The display name is looked up by the key reportCode + "_name", so the code X reads the
        // message X_name.
        this.reportName = LocalizationUtil.getMessage(reportCode + "_name");
    }
    
    public boolean isAutoWidth() {
		return autoWidth;
	}

	public void setAutoWidth(boolean autoWidth) {
		this.autoWidth = autoWidth;
	}

	public Date getPrintDate() {
        return this.printDate;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public String getReportName() {
        return this.reportName;
    }

    public List<ReportRow> getReportRows() {
        return Collections.unmodifiableList((List) super.getRows());
    }

    public List<ReportColumn> getReportColumns() {
        return Collections.unmodifiableList((List) super.getColumns());
    }

    public @org.jetbrains.annotations.NotNull List<ReportBand> getReportBands() {
        return Collections.unmodifiableList(this.bands);
    }

    @Override
    public <T extends DataSetRow> T addRow(@org.jetbrains.annotations.NotNull T row, int index) {
        // Other row types are rejected with an illegal argument error before delegating, which
        // keeps the ReportRow view of the rows valid.
        if (!(row instanceof ReportRow))
            throw Exceptions.illegalArgument("Illegal row type: %s", row.getClass());
        return super.addRow(row, index);
    }

    @Override
    public <T extends DataSetColumn> T addColumn(@org.jetbrains.annotations.NotNull T column, int index) {
        if (!(column instanceof ReportColumn))
            throw Exceptions.illegalArgument("Illegal column type: %s", column.getClass());
        return super.addColumn(column, index);
    }

    public ReportBand addBand(@org.jetbrains.annotations.NotNull ReportBand band) {
        this.bands.add(band);
        return band;
    }

    public ReportBand addBand(@org.jetbrains.annotations.NotNull ReportBand band, int index) {
        // Inserts at a position in the band list; an index outside 0..size throws from List.add.
        this.bands.add(index, band);
        return band;
    }

    public void removeBand(@org.jetbrains.annotations.NotNull ReportBand band) {
        // Removal goes by equals; an absent band raises an illegal argument error.
        if (!this.bands.remove(band))
            throw Exceptions.illegalArgument("Band not found: %s", band);
    }

    /**
     * Можно ли аналитика таблицу визуально сортировать или нельзя.
     */
    public boolean isAllowSort() {
        return allowSort;
    }

    protected void countTotalSum(EmployeeReportColumn column, ReportRow totalRow) {
        // Sums the column's non-null values over the rows before totalRow, so 5, null and 7 above
        // it give 12. If totalRow is not among the rows, all rows are summed, and if no value was
        // found, the total cell is left unchanged.
        BigDecimal sum = null;
        for (ReportRow row : getReportRows()) {
            if (row == totalRow) {
                break;
            }
            BigDecimal value = getBigDecimal(row, column);
            if (value != null) {
                sum = sum == null ? value : sum.add(value);
            }
        }
        if (sum != null) {
            set(totalRow, column, sum);
        }
    }

    public String getReportCode() {
        return reportCode;
    }

    protected ReportColumn createColumn(@NonNls String code, ColumnType type) {
        // The localized header comes from the key reportCode + "_" + code, while the raw code is
        // also passed to the column.
        return new ReportColumn(LocalizationUtil.getMessage(getReportCode() + "_" + code), type, code);
    }
}
