/*
 * Whether the guest's requisites must be entered for an order.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum InputRequisitesType {
    NOT_REQUIRED,
    REQUIRED
}
