/*
 * EGAIS exchange format, version 3: a line of a write-off act.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one version 3 write-off line as plain fields that JAXB reads and writes directly, in the
 * order identity, quantity, sale sum, form references, marks. The accessors only get and set, with
 * no checks, so null, zero or negative values pass through unchanged. A null field is left out of
 * the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffPositionType3", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"identity", "quantity", "sumSale", "informF1F2", "markCodeInfo"})
public class ActWriteOffPositionType3 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected String identity;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected BigDecimal quantity;
    @XmlElement(name = "SumSale", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected BigDecimal sumSale;
    @XmlElement(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected InformF1F2V3 informF1F2;
    @XmlElement(name = "MarkCodeInfo", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected AMCforDocType markCodeInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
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

    public InformF1F2V3 getInformF1F2() {
        return informF1F2;
    }

    public void setInformF1F2(InformF1F2V3 value) {
        this.informF1F2 = value;
    }

    public AMCforDocType getMarkCodeInfo() {
        return markCodeInfo;
    }

    public void setMarkCodeInfo(AMCforDocType value) {
        this.markCodeInfo = value;
    }
}
