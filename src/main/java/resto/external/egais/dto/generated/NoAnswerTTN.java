/*
 * EGAIS exchange format: the list of received waybills that still have no answer.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder writes Consignee, ReplyDate and ttnlist in that order, all in the reply namespace
 * named in the annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoAnswerTTN", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", propOrder = {"consignee", "replyDate", "ttnlist"})
public class NoAnswerTTN {

    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    protected String consignee;
    // The conversion between the dateTime text and Date is done by XsdDateTimeAdapter, not by
    // JAXB's default mapping. NoAnswerType.ttnDate uses XsdDateAdapter with xs:date instead.
    @XmlElement(name = "ReplyDate", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date replyDate;
    // Wrapper element holding the NoAnswer entries. A null wrapper writes no ttnlist element,
    // while a wrapper with an empty list writes an empty ttnlist element.
    @XmlElement(name = "ttnlist", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
    protected NoAnswerTTN.Ttnlist ttnlist;

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String value) {
        this.consignee = value;
    }

    public Date getReplyDate() {
        return replyDate;
    }

    public void setReplyDate(Date value) {
        this.replyDate = value;
    }

    public NoAnswerTTN.Ttnlist getTtnlist() {
        return ttnlist;
    }

    public void setTtnlist(NoAnswerTTN.Ttnlist value) {
        this.ttnlist = value;
    }

    // An empty XmlType name makes this an anonymous type local to the ttnlist element, reachable
    // only through NoAnswerTTN.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", propOrder = {"noAnswer"})
    public static class Ttnlist {

        @XmlElement(name = "NoAnswer", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
        protected List<NoAnswerType> noAnswer;

        // Lazily creates the list and returns it live. There is no setter, so callers read and add
        // NoAnswer entries through this list.
        public List<NoAnswerType> getNoAnswer() {
            if (noAnswer == null) {
                noAnswer = new ArrayList<>();
            }
            return noAnswer;
        }
    }
}
