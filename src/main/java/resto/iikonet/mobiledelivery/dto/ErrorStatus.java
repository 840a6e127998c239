/*
 * Outcome of a courier mobile app request: no error, or why the server refused it.
 */
package resto.iikonet.mobiledelivery.dto;

public enum ErrorStatus {
    NO_ERROR,
    DELIVERY_COURIER_WITH_PIN_NOT_FOUND,
    NO_IIKO_DELIVERYMAN_LICENSE,
    NOT_ENOUGH_LICENSE_SLOTS
}
