/*
 * A row of a printed report: its grouping level, its index within the group, its kind, and
 * optionally a dividing line and an anchor that keeps it in place when the rows are sorted.
 */
package resto.back.reports;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DataSetRow;

@DataClass
public class ReportRow extends DataSetRow {

    /**
     * Уровень группировки строки.
     */
    private int level;
    /**
     * Номер строки в группе.
     */
    private int groupIndex;
    private ReportRowType rowType;
    @Nullable
    private Divider divider;
    @Nullable
    private RowAnchor anchor;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ReportRow() {
    }

    public ReportRow(int level, int groupIndex, @NotNull ReportRowType rowType) {
        this.level = level;
        this.groupIndex = groupIndex;
        this.rowType = rowType;
    }

    public int getLevel() {
        return level;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public ReportRowType getRowType() {
        return rowType;
    }

    @Nullable
    public Divider getDivider() {
        return divider;
    }

    public void setDivider(@Nullable Divider divider) {
        this.divider = divider;
    }

    @Nullable
    public RowAnchor getAnchor() {
        return anchor;
    }

    public void setAnchor(@Nullable RowAnchor anchor) {
        this.anchor = anchor;
    }
}
