/*
 * When the service print of a delivery order is made.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryServicePrintTimeOption {
    AT_DELIVERY_SERVICE_PRINT
}
