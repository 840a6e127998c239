/*
 * TODO-P8 header
 */
package resto.iikonet.protocol;

public enum DeliveryTerminalProtocol {
    BASIC,
    NULLABLE_CUSTOMER
}
