/*
 * EGAIS exchange format: one product of the shop-floor balance.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Quantity is written before Product, as propOrder sets. Both fields start null and the setters
 * accept null, which omits that element on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShopPositionTypeV2", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", propOrder = {"quantity", "product"})
public class ShopPositionTypeV2 {

    // BigDecimal keeps the decimal digits exactly as read, with no rounding through floating
    // point.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
    protected BigDecimal quantity;
    // This product type is shared with both store-balance position classes, so one product mapping
    // serves both shop and store balances.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
    protected ProductInfoReplyV2 product;

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }
}
