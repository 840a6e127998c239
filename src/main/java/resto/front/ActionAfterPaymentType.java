/*
 * Which page the front shows after an order is paid.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ActionAfterPaymentType {
    PREVIOUS_PAGE
}
