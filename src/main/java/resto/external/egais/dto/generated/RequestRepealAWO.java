/*
 * EGAIS exchange format: a request to repeal a write-off act.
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
 * Layout mirrors RequestRepealACO; only the namespace and the last element, AWORegId, differ.
 * propOrder must keep the field spelling aWORegId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRepealAWO", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", propOrder = {"clientId", "requestNumber", "requestDate", "aWORegId"})
public class RequestRepealAWO {

    // Plain string, omitted from the output when null, as are the other string fields here.
    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO")
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO")
    protected String requestNumber;
    // An xsd dateTime converted through XsdDateTimeAdapter, so the time of day is kept. The getter
    // and setter share the Date instance rather than copying it.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date requestDate;
    // The field is lowercase aWORegId while the accessors spell it AWORegId. JAXB binds through
    // the field, so a rename must also update propOrder.
    @XmlElement(name = "AWORegId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO")
    protected String aWORegId;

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

    // The Date reference is kept as is; changing the passed object later alters this request.
    public void setRequestDate(Date value) {
        this.requestDate = value;
    }

    public String getAWORegId() {
        return aWORegId;
    }

    public void setAWORegId(String value) {
        this.aWORegId = value;
    }
}
