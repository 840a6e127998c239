/*
 * Protocol versions of the delivery terminal data sent to the cloud service, by number: the basic
 * one, and the one that allows orders without a customer.
 */
package resto.iikonet.protocol;

public enum DeliveryTerminalProtocol {
    BASIC(1),
    NULLABLE_CUSTOMER(2);

    private final int version;

    DeliveryTerminalProtocol(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
