/*
 * EGAIS exchange format, version 1: a waybill line.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds all eight fields directly; propOrder writes Identity, Product, Pack_ID,
 * Quantity, Price, Party, InformA, InformB in that order under the TTNSingle namespace, and the
 * Java field packID carries the XML name Pack_ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionTypeTtnV1", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"identity", "product", "packID", "quantity", "price", "party", "informA", "informB"})
public class PositionTypeTtnV1 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String identity;
    // Uses the version 1 ProductInfo, whose own child elements sit in the ProductRef namespace, so
    // the product nests a second namespace inside this line.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected ProductInfo product;
    @XmlElement(name = "Pack_ID", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String packID;
    // Quantity and Price are separate exact decimals; nothing here multiplies them, so a line
    // total such as 6 × 250.00 = 1500.00 is left to the caller.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected BigDecimal quantity;
    @XmlElement(name = "Price", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected BigDecimal price;
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String party;
    @XmlElement(name = "InformA", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected InformAType informA;
    // InformA and InformB are independent fields, and null in either drops that element from the
    // marshalled line.
    @XmlElement(name = "InformB", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected InformBType informB;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setProduct(ProductInfo value) {
        this.product = value;
    }

    public String getPackID() {
        return packID;
    }

    // Sets the field that marshals as Pack_ID; the Java and XML names differ only by the
    // underscore and letter case.
    public void setPackID(String value) {
        this.packID = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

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

    public InformAType getInformA() {
        return informA;
    }

    public void setInformA(InformAType value) {
        this.informA = value;
    }

    public InformBType getInformB() {
        return informB;
    }

    public void setInformB(InformBType value) {
        this.informB = value;
    }
}
