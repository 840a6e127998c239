/*
 * EGAIS exchange format: a request to repeal an act putting goods on the balance.
 */
package resto.external.egais.dto.generated;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The four elements are written in the order client id, request number, request date, then the id
 * of the act to repeal. propOrder uses the field spelling aCORegId, not the accessor spelling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRepealACO", namespace = "http://fsrar.ru/WEGAIS/RequestRepealACO", propOrder = {"clientId", "requestNumber", "requestDate", "aCORegId"})
public class RequestRepealACO {

    // Each field is a plain string sent as is. A null field is omitted from the output instead of
    // being written empty.
    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealACO")
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestRepealACO")
    protected String requestNumber;
    // An xsd dateTime, so the time of day is sent, converted by XsdDateTimeAdapter. The Date is
    // stored and returned by reference.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestRepealACO")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date requestDate;
    // The field starts with a lowercase a, while the accessors are getACORegId and setACORegId.
    // With FIELD access, renaming this field also requires updating propOrder.
    @XmlElement(name = "ACORegId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealACO")
    protected String aCORegId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String value) {
        this.clientId = value;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String value) {
        this.requestNumber = value;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    // Stores the caller's Date itself; mutating it afterwards changes the request that is sent.
    public void setRequestDate(Date value) {
        this.requestDate = value;
    }

    public String getACORegId() {
        return aCORegId;
    }

    public void setACORegId(String value) {
        this.aCORegId = value;
    }
}
