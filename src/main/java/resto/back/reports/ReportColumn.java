/*
 * A column of a printed report: besides the name and type of a data set column it has a code by
 * which the report's logic finds it, a text alignment, whether it is shown, sortable and has a
 * header, whether group and report totals are shown under it (computed by the report itself when
 * the summary is custom), and the grouping level it defines, if any.
 */
package resto.back.reports;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.ColumnType;
import resto.utils.DataSetColumn;

@DataClass
public class ReportColumn extends DataSetColumn {

    @Nullable
    private String code;
    @Nullable
    private TextAligment aligment;
    private boolean displayable = true;
    private boolean sortable;
    private boolean showHeader = true;
    private boolean showGroupSum;
    private boolean showTotalSum;
    /**
     * Итоги колонки рассчитываются самим отчетом.
     */
    private boolean summaryCustom;
    /**
     * Уровень группировки по колонке; null, если по колонке не группируют.
     */
    @Nullable
    private Integer groupIndex;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ReportColumn() {
    }

    public ReportColumn(String name, ColumnType type) {
        super(name, type);
    }

    public ReportColumn(String name, ColumnType type, @Nullable String code) {
        super(name, type);
        this.code = code;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public TextAligment getAligment() {
        return aligment;
    }

    public void setAligment(@Nullable TextAligment aligment) {
        this.aligment = aligment;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowGroupSum() {
        return showGroupSum;
    }

    public void setShowGroupSum(boolean showGroupSum) {
        this.showGroupSum = showGroupSum;
    }

    public boolean isShowTotalSum() {
        return showTotalSum;
    }

    public void setShowTotalSum(boolean showTotalSum) {
        this.showTotalSum = showTotalSum;
    }

    public boolean isSummaryCustom() {
        return summaryCustom;
    }

    public void setSummaryCustom(boolean summaryCustom) {
        this.summaryCustom = summaryCustom;
    }

    @Nullable
    public Integer getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(@Nullable Integer groupIndex) {
        this.groupIndex = groupIndex;
    }
}
