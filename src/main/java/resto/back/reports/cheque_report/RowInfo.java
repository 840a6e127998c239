/*
 * Key of a cheque report row: equality and hash use only the group value, and the date is only
 * displayed. Subclasses supply the ordering and any extra columns.
 */
package resto.back.reports.cheque_report;

import java.util.Date;

import resto.back.reports.ReportRow;
import resto.utils.DateUtils;

public abstract class RowInfo implements Comparable<RowInfo> {

    private final Object groupValue;
    private final Date date;

    protected RowInfo(Object groupValue, Date displayDate) {
        this.groupValue = groupValue;
        this.date = DateUtils.copyDate(displayDate);
    }

    public Date getDate() {
        return date;
    }

    public void setupAdditionColumns(ChequeReport report, ReportRow row) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RowInfo)) return false;

        RowInfo rowInfo = (RowInfo) o;

        // groupValue must be non-null, since equals and hashCode call it directly.
        return groupValue.equals(rowInfo.groupValue);

    }

    @Override
    public int hashCode() {
        return groupValue.hashCode();
    }
}
