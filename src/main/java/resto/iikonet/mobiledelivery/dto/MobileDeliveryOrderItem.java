/*
 * Order item shown in the courier mobile app: product, amount, price, modifiers and status.
 */
package resto.iikonet.mobiledelivery.dto;

import java.math.BigDecimal;
import java.util.List;

import resto.delivery.order.DeliveryOrderItemStatus;

/**
 * Write-only: all five fields are set through setters and none has a getter, so code holding an
 * item can't read them back.
 */
public class MobileDeliveryOrderItem {
    private MobileDeliveryProduct product;
    private BigDecimal amount;
    private BigDecimal price;
    private List<MobileDeliveryOrderItemModifier> modifiers;
    private DeliveryOrderItemStatus status;

    public void setProduct(MobileDeliveryProduct product) {
        this.product = product;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show here. Passing null
     * leaves the field null rather than empty.
     */
    public void setModifiers(List<MobileDeliveryOrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public void setStatus(DeliveryOrderItemStatus status) {
        this.status = status;
    }
}
