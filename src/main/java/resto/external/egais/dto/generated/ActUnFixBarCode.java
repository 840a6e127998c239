/*
 * EGAIS exchange format: an act unfixing (releasing) excise marks on the shop balance.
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
 * The layout matches ActFixBarCode, but the namespace and position type are its own, so one act's
 * XML does not bind to the other class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActUnFixBarCode", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode", propOrder = {"identity", "header", "content"})
public class ActUnFixBarCode {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected String identity;
    // Header and Content stay null until they are set, and a null one is left out when the act is
    // written.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected ActUnFixBarCode.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected ActUnFixBarCode.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    // Null after reading when the Header element is missing.
    public ActUnFixBarCode.Header getHeader() {
        return header;
    }

    public void setHeader(ActUnFixBarCode.Header value) {
        this.header = value;
    }

    // Null after reading when the Content element is missing.
    public ActUnFixBarCode.Content getContent() {
        return content;
    }

    public void setContent(ActUnFixBarCode.Content value) {
        this.content = value;
    }

    // The header elements are written in the order Number, ActDate, Note.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode", propOrder = {"number", "actDate", "note"})
    public static class Header {

        @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
        protected String number;
        // The schema type is xs:date, a date without a time of day; XsdDateAdapter converts it to
        // and from Date.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
        protected String note;

        public String getNumber() {
            return number;
        }

        public void setNumber(String value) {
            this.number = value;
        }

        // Returns the stored Date object itself, so changing it changes the header.
        public Date getActDate() {
            return actDate;
        }

        public void setActDate(Date value) {
            this.actDate = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    // Wraps the repeated Position elements, each an ActUnFixBarCodePositionType.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode", propOrder = {"position"})
    public static class Content {

        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
        protected List<ActUnFixBarCodePositionType> position;

        // Lazily created live list with no setter. Positions are appended to it, and reading an
        // act with no Position elements yields an empty list, not null.
        public List<ActUnFixBarCodePositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
