/*
 * Modifier of an order item shown in the courier mobile app: product, price, amount and sum.
 */
package resto.iikonet.mobiledelivery.dto;

import java.math.BigDecimal;

public class MobileDeliveryOrderItemModifier {
    private MobileDeliveryProduct product;
    private BigDecimal price;
    private BigDecimal amount;
    private BigDecimal sum;

    public void setProduct(MobileDeliveryProduct product) {
        this.product = product;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }
}
