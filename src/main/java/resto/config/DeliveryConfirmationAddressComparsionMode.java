/*
 * How a delivery confirmation compares the customer's address: not at all, or down to the flat.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryConfirmationAddressComparsionMode {
    NO_COMPARSION,
    COMPARE_FLAT
}
