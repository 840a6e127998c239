/*
 * EGAIS exchange format: a line of an act putting goods on the shop balance.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes the fields directly, in the order Identity, Product, Quantity, each
 * qualified with the act's own schema namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActChargeOnShopPositionType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", propOrder = {"identity", "product", "quantity"})
public class ActChargeOnShopPositionType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected String identity;
    // The product is described with the version 2 type ProductInfoV2.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected ProductInfoV2 product;
    // BigDecimal keeps the decimal text of the XML exactly, with no rounding through a
    // floating-point type.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected BigDecimal quantity;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    // Null when the Product element is missing from the XML that was read.
    public ProductInfoV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoV2 value) {
        this.product = value;
    }

    // Null when the Quantity element is missing; callers doing arithmetic must check for this
    // first.
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }
}
