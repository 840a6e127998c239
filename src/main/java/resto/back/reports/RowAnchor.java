/*
 * Where a report row stays when the report's rows are sorted: a row anchored at the bottom is
 * kept below the other rows.
 */
package resto.back.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum RowAnchor {
    BOTTOM
}
