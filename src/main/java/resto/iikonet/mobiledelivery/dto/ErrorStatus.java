/*
 * TODO-P8 header
 */
package resto.iikonet.mobiledelivery.dto;

public enum ErrorStatus {
    DELIVERY_COURIER_WITH_PIN_NOT_FOUND,
    NOT_ENOUGH_LICENSE_SLOTS,
    NO_ERROR,
    NO_IIKO_DELIVERYMAN_LICENSE
}
