/*
 * EGAIS exchange format: one batch of the store balance in a version 2 reply.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class mirrors StockPositionType2 but is bound to the version 2 reply namespace. Only the
 * namespaces differ, so a change to one layout usually has to be made in the other as well.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StockPositionTypeV2", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2", propOrder = {"quantity", "informF1RegId", "informF2RegId", "product"})
public class StockPositionTypeV2 {

    // An exact decimal that keeps its scale as read, so 3.0 and 3.00 are not equal under equals.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
    protected BigDecimal quantity;
    // Both register ids stay as plain text with no validation, and null omits the element.
    @XmlElement(name = "InformF1RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
    protected String informF1RegId;
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
    protected String informF2RegId;
    // Product details share ProductInfoReplyV2 with the other balance positions. The object is
    // stored and returned by reference, not copied.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v2")
    protected ProductInfoReplyV2 product;

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public String getInformF1RegId() {
        return informF1RegId;
    }

    public void setInformF1RegId(String value) {
        this.informF1RegId = value;
    }

    public String getInformF2RegId() {
        return informF2RegId;
    }

    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }

    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }
}
