/*
 * EGAIS exchange format: the excise marks still on the balance of one form 2 batch.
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
 * The three elements are written in the order restsDate, inform2RegId, markInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRestBCode", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode", propOrder = {"restsDate", "inform2RegId", "markInfo"})
public class ReplyRestBCode {

    // Unlike the date-only fields in ReplyForm1, this is an xsd dateTime, converted through
    // XsdDateTimeAdapter, so the time of day is kept.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date restsDate;
    // The form 2 registration id these marks belong to, held as a plain string.
    @XmlElement(name = "Inform2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode")
    protected String inform2RegId;
    // Repeated MarkInfo elements map straight into this list, with no wrapper element between them
    // and the root.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode")
    protected List<AMCforDocType> markInfo;

    public Date getRestsDate() {
        return restsDate;
    }

    // The Date is kept by reference; getRestsDate returns that same instance.
    public void setRestsDate(Date value) {
        this.restsDate = value;
    }

    public String getInform2RegId() {
        return inform2RegId;
    }

    public void setInform2RegId(String value) {
        this.inform2RegId = value;
    }

    // Creates the list lazily and returns the live instance, so callers add marks through it;
    // there is no setter. It is empty, not null, when the reply has no marks.
    public List<AMCforDocType> getMarkInfo() {
        if (markInfo == null) {
            markInfo = new ArrayList<>();
        }
        return markInfo;
    }
}
