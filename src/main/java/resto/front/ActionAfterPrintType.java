/*
 * Which page the front shows after a bill is printed.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ActionAfterPrintType {
    PREVIOUSPAGE
}
