/*
 * EGAIS exchange format: a line of a shop-floor write-off act.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one shop write-off line. It embeds the product description itself (ProductInfoV2) instead
 * of form references, and its marks use MarkCodeInfoType. JAXB reads and writes the fields
 * directly in the order identity, product, quantity, sale sum, marks, and a null field is left
 * out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffShopPositionType", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2", propOrder = {"identity", "product", "quantity", "sumSale", "markCodeInfo"})
public class ActWriteOffShopPositionType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected String identity;
    // The setter stores the given ProductInfoV2 object itself, so later changes made to that
    // object show up in this line.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected ProductInfoV2 product;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected BigDecimal quantity;
    @XmlElement(name = "SumSale", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected BigDecimal sumSale;
    // Typed MarkCodeInfoType rather than the AMCforDocType used by the store write-off lines, so
    // mark data can't be moved between the two kinds of line without conversion.
    @XmlElement(name = "MarkCodeInfo", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected MarkCodeInfoType markCodeInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ProductInfoV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoV2 value) {
        this.product = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public BigDecimal getSumSale() {
        return sumSale;
    }

    public void setSumSale(BigDecimal value) {
        this.sumSale = value;
    }

    public MarkCodeInfoType getMarkCodeInfo() {
        return markCodeInfo;
    }

    public void setMarkCodeInfo(MarkCodeInfoType value) {
        this.markCodeInfo = value;
    }
}
