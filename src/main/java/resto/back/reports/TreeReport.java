/*
 * Lays out a tree-shaped report as a hidden id column, a name column and a trailing block of data
 * columns, and keeps a separate list of the data columns so they can be inserted by position
 * within that block.
 */
package resto.back.reports;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.ColumnType;

@DataClass
public class TreeReport extends RestoReport {

    private ReportColumn idColumn;
    private ReportColumn nameColumn;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ReportColumn> dataColumns;

    protected TreeReport() {
    }

    public TreeReport(Date printDate, String reportName) {
        super(printDate, reportName);
        // The id column is added first and hidden and the name column comes second, so the data
        // columns start at position 2.
        this.idColumn = new ReportColumn("", ColumnType.ID);
        this.idColumn.setDisplayable(false);
        addColumn(this.idColumn);
        this.nameColumn = new ReportColumn("", ColumnType.STRING);
        addColumn(this.nameColumn);
        this.dataColumns = new ArrayList<ReportColumn>();
    }

    public ReportColumn getIdColumn() {
        return this.idColumn;
    }

    public ReportColumn getNameColumn() {
        return this.nameColumn;
    }

    public List<ReportColumn> getDataColumns() {
        return this.dataColumns;
    }

    public void addDataColumn(ReportColumn column) {
        addDataColumn(column, this.dataColumns.size());
    }

    public void addDataColumn(ReportColumn column, int index) {
        // Converts a data-column index into a position among all columns, computed before the
        // insertion, and assumes the data columns are the last block; with id, name and two data
        // columns, index 1 gives 1 + 4 - 2 = 3.
        int globalIndex = index + getColumns().size() - dataColumns.size();
        this.dataColumns.add(index, column);
        addColumn(column, globalIndex);
    }
}
