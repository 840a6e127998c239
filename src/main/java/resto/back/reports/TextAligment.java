/*
 * Horizontal alignment of the text of a report column or band.
 */
package resto.back.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum TextAligment {
    LEFT,
    CENTER,
    RIGHT
}
