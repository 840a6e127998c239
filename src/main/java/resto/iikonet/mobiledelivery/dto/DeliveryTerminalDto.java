/*
 * Delivery terminal of an order shown in the courier mobile app: its name.
 */
package resto.iikonet.mobiledelivery.dto;

public class DeliveryTerminalDto {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
