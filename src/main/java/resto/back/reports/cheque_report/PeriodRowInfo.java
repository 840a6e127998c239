/*
 * Row key for a calendar period (a day or a month): sessions whose dates fall into the same period
 * share one row, displayed with the period start and ordered by it.
 */
package resto.back.reports.cheque_report;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PeriodRowInfo extends RowInfo {

    public PeriodRowInfo(@NotNull Date periodStart) {
        // The period start both identifies the row and is displayed.
        super(periodStart, periodStart);
    }

    @Override
    public int compareTo(@NotNull RowInfo o) {
        return getDate().compareTo(o.getDate());
    }
}
