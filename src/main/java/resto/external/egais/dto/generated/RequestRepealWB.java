/*
 * EGAIS exchange format: a request to repeal a registered waybill.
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
 * JAXB binds this class through its fields, not its accessors, so unmarshalling writes the fields
 * directly and the setters never run during it. propOrder sets the output order of the elements as
 * ClientId, RequestNumber, RequestDate and WBRegId, and it must name every bound field by its Java
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRepealWB", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", propOrder = {"clientId", "requestNumber", "requestDate", "wBRegId"})
public class RequestRepealWB {

    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB")
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB")
    protected String requestNumber;
    // XsdDateTimeAdapter converts this value between XML text and Date. The getter hands back the
    // stored Date object itself, so a caller who changes that object also changes this request.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date requestDate;
    // The field starts with a lower-case w while the accessors say WBRegId. Under field access
    // only the annotation decides the XML name, so renaming this field also means updating
    // propOrder.
    @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB")
    protected String wBRegId;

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

    public void setRequestDate(Date value) {
        this.requestDate = value;
    }

    public String getWBRegId() {
        return wBRegId;
    }

    public void setWBRegId(String value) {
        this.wBRegId = value;
    }
}
