/*
 * Kind of a report row: a plain data row, the opening row of a group, or the total row of a group
 * or of the whole report.
 */
package resto.back.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReportRowType {
    LEAF,
    GROUP_ROOT,
    GROUP_TOTAL
}
