/*
 * Answer to the cloud service's address check: whether the address can be delivered to.
 */
package resto.iikonet.orders;

public class AddressCheckResult {
    private final boolean addressInZone;

    public AddressCheckResult(boolean addressInZone) {
        this.addressInZone = addressInZone;
    }
}
