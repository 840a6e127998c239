/*
 * Row key for one closed session, displayed with its date and filled with its cash register and
 * session number.
 */
package resto.back.reports.cheque_report;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.ReportRow;
import resto.back.sales.CloseSessionEvent;

public class SessionRowInfo extends RowInfo {
    private final CloseSessionEvent sessionEvent;

    public SessionRowInfo(CloseSessionEvent sessionEvent) {
        super(sessionEvent.getSessionId(), sessionEvent.getDate());
        this.sessionEvent = sessionEvent;
    }

    @Override
    public void setupAdditionColumns(ChequeReport report, ReportRow row) {
        report.set(row, report.getColumnSessionNumber(), sessionEvent.getSessionNumber());
        report.set(row, report.getColumnCashRegisterNumber(), sessionEvent.getCashRegNumber());
    }

    @Override
    public int compareTo(@NotNull RowInfo o) {
        // Casts the other key, so mixing other RowInfo subclasses in one sort throws
        // ClassCastException.
        SessionRowInfo otherRowInfo = (SessionRowInfo) o;
        int r;
        // Orders by date, then cash register number, then session number.
        r = getDate().compareTo(otherRowInfo.getDate());
        if (r != 0) return r;
        r = Integer.valueOf(sessionEvent.getCashRegNumber()).compareTo(otherRowInfo.sessionEvent.getCashRegNumber());
        if (r != 0) return r;
        r = Integer.valueOf(sessionEvent.getSessionNumber()).compareTo(otherRowInfo.sessionEvent.getSessionNumber());
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionRowInfo that = (SessionRowInfo) o;
        // Equality follows compareTo rather than the inherited session-id check, so keys with the
        // same date, register and session number merge into one report row.
        return compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields compareTo uses, so keys that are equal get equal hashes.
        return Objects.hash(getDate(), sessionEvent.getCashRegNumber(), sessionEvent.getSessionNumber());
    }
}
