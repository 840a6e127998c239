/*
 * A column of an employee report, which also names the section of the report it belongs to.
 */
package resto.back.employees.reports;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.ReportColumn;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.ColumnType;

@DataClass
public class EmployeeReportColumn extends ReportColumn {

    private EmployeeReportColumnGroup columnGroup;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeReportColumn() {
    }

    public EmployeeReportColumn(@Nullable String name, ColumnType type, EmployeeReportColumnGroup columnGroup) {
        super(name, type);
        this.columnGroup = columnGroup;
    }

    public EmployeeReportColumnGroup getColumnGroup() {
        return columnGroup;
    }
}
