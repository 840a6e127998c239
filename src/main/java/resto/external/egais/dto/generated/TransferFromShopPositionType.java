/*
 * EGAIS exchange format: a line of a transfer from the shop floor.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * On output the elements appear in the order Identity, ProductCode, Quantity, InformF2, as
 * propOrder sets. The setters store whatever they are given, including null, which omits that
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferFromShopPositionType", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", propOrder = {"identity", "productCode", "quantity", "informF2"})
public class TransferFromShopPositionType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
    protected String identity;
    // The product code is plain text and is not checked against any product directory here.
    @XmlElement(name = "ProductCode", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
    protected String productCode;
    // An exact decimal, so a fractional quantity such as 0.750 keeps every digit and its scale.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
    protected BigDecimal quantity;
    // The nested InformF2 object is stored and returned by reference. Changing the object obtained
    // from the getter changes this position.
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
    protected InformF2TypeItem informF2;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String value) {
        this.productCode = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public InformF2TypeItem getInformF2() {
        return informF2;
    }

    public void setInformF2(InformF2TypeItem value) {
        this.informF2 = value;
    }
}
