/*
 * Identifies an EDI document (an order) by its number and date.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds number and date straight from the fields; either may be null, in which case that
 * element is omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentIdentifierDto {

    @XmlElement
    private String number;

    /**
     * JAXB writes a java.util.Date as an xs:dateTime value by default; the setter keeps the
     * caller's own Date object, so later changes to that object show here.
     */
    @XmlElement
    private Date date;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Output looks like DocumentIdentifierDto{number=..., date=...}, with the date in Date's
        // default text form.
        return MoreObjects.toStringHelper(this)
                .add("number", number)
                .add("date", date)
                .toString();
    }
}
