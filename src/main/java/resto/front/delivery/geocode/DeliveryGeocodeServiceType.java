/*
 * Map service used to geocode delivery addresses.
 */
package resto.front.delivery.geocode;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryGeocodeServiceType {
    YANDEX,
    GOOGLE,
    TWOGIS,
    OPENSTREETMAP
}
