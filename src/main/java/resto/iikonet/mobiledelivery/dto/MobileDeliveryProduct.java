/*
 * Product of an order item shown in the courier mobile app: its name.
 */
package resto.iikonet.mobiledelivery.dto;

public class MobileDeliveryProduct {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
