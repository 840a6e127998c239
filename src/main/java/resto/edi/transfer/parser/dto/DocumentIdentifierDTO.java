/*
 * Kontur EDI message format: a reference to a document by number and date.
 */
package resto.edi.transfer.parser.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The empty propOrder means there are no child elements; number and date are both attributes of
 * whatever element uses this type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentIdentifierDTO", propOrder = {})
public class DocumentIdentifierDTO {

    // Document number as a string; it is null when the attribute is absent.
    @XmlAttribute(name = "number")
    protected String number;
    // Read and written by XsdDateAdapter as xs:date, the same way as the date attribute of
    // DespatchAdviceDTO.
    @XmlAttribute(name = "date")
    @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date date;

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        this.date = value;
    }
}
