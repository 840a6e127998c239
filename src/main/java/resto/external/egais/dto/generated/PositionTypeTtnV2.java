/*
 * EGAIS exchange format, version 2: a waybill line.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same eight-element order as PositionTypeTtnV1 in the TTNSingle_v2 namespace, with ProductInfoV2
 * as the product and InformF1 and InformF2 in place of InformA and InformB.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionTypeTtnV2", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2", propOrder = {"identity", "product", "packID", "quantity", "price", "party", "informF1", "informF2"})
public class PositionTypeTtnV2 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String identity;
    // The field accepts a ProductInfoV2, not the version 1 ProductInfo, which declares no parent
    // type and so cannot be assigned here.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected ProductInfoV2 product;
    @XmlElement(name = "Pack_ID", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String packID;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected BigDecimal quantity;
    // Price is exact, so 199.99 is written back as 199.99 rather than a rounded binary value; null
    // omits Price.
    @XmlElement(name = "Price", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected BigDecimal price;
    // Party is free text, and no format is enforced before it is written.
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String party;
    // Each inform block is null until set or unmarshalled, and null leaves its element out of the
    // output.
    @XmlElement(name = "InformF1", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected InformF1Type informF1;
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected InformF2Type informF2;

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

    public String getPackID() {
        return packID;
    }

    public void setPackID(String value) {
        this.packID = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    // Accepts any BigDecimal, zero or negative included; no range check is made here.
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal value) {
        this.price = value;
    }

    public String getParty() {
        return party;
    }

    public void setParty(String value) {
        this.party = value;
    }

    public InformF1Type getInformF1() {
        return informF1;
    }

    public void setInformF1(InformF1Type value) {
        this.informF1 = value;
    }

    public InformF2Type getInformF2() {
        return informF2;
    }

    // Stores the reference, so the InformF2Type stays shared with the caller.
    public void setInformF2(InformF2Type value) {
        this.informF2 = value;
    }
}
