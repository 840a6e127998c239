/*
 * EGAIS exchange format: one waybill without an answer.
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
 * One waybill entry. propOrder fixes the sequence WbRegID, ttnNumber, ttnDate, Shipper when
 * marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoAnswerType", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", propOrder = {"wbRegID", "ttnNumber", "ttnDate", "shipper"})
public class NoAnswerType {

    // Element names mix case (WbRegID, ttnNumber, ttnDate, Shipper) and must match the XML
    // exactly; the annotation, not the Java field name, decides what is read.
    @XmlElement(name = "WbRegID", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    protected String wbRegID;
    @XmlElement(name = "ttnNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    protected String ttnNumber;
    // Converted by XsdDateAdapter against the xs:date schema type, whose lexical form carries a
    // calendar date with no time of day, unlike NoAnswerTTN.replyDate.
    @XmlElement(name = "ttnDate", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date ttnDate;
    @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    protected String shipper;

    public String getWbRegID() {
        return wbRegID;
    }

    public void setWbRegID(String value) {
        this.wbRegID = value;
    }

    public String getTtnNumber() {
        return ttnNumber;
    }

    public void setTtnNumber(String value) {
        this.ttnNumber = value;
    }

    public Date getTtnDate() {
        return ttnDate;
    }

    // Stores the Date reference as given. java.util.Date is mutable, so a caller that changes it
    // afterwards also changes this entry.
    public void setTtnDate(Date value) {
        this.ttnDate = value;
    }

    public String getShipper() {
        return shipper;
    }

    public void setShipper(String value) {
        this.shipper = value;
    }
}
