/*
 * EGAIS exchange format: the request to switch the waybill format version an organization works
 * with.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Not a root element, so it is marshalled only inside an enclosing element or wrapped in a
 * JAXBElement. Its two children are written ClientId first, then WBTypeUsed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InfoVersionTTN", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN", propOrder = {"clientId", "wBTypeUsed"})
public class InfoVersionTTN {

    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN")
    protected String clientId;
    // Written as the XmlEnumValue text of the chosen FormatType constant; for example,
    // WAY_BILL_V_4 becomes WayBill_v4. fromValue plays no part in this binding.
    @XmlElement(name = "WBTypeUsed", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN")
    protected FormatType wBTypeUsed;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String value) {
        this.clientId = value;
    }

    public FormatType getWBTypeUsed() {
        return wBTypeUsed;
    }

    public void setWBTypeUsed(FormatType value) {
        this.wBTypeUsed = value;
    }
}
