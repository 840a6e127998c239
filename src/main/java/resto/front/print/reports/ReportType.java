/*
 * How a front report is produced: a regular report, the X report of the cash register, or the full
 * report printed when a cash session closes.
 */
package resto.front.print.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReportType {
    REGULAR,
    X_REPORT,
    CAFE_SESSION_FULL_REPORT
}
