/*
 * Which delivery services the restaurant offers: courier delivery, self-service (pickup), or both.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliverySettingsServiceType {
    COURIER_AND_SELF_SERVICE,
    COURIER_ONLY,
    SELF_SERVICE_ONLY
}
