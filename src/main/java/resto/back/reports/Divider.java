/*
 * Where a report row draws a dividing line.
 */
package resto.back.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum Divider {
    BOTTOM
}
