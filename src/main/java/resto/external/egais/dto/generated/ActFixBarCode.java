/*
 * EGAIS exchange format: an act fixing (binding) excise marks on the shop balance.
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
 * JAXB binds the fields directly and writes Identity, Header and Content in that order, all in the
 * act's own schema namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActFixBarCode", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", propOrder = {"identity", "header", "content"})
public class ActFixBarCode {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
    protected String identity;
    // Header and Content stay null until they are set, and a null one is left out of the written
    // XML, so a new act needs both.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
    protected ActFixBarCode.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
    protected ActFixBarCode.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    // Null when the Header element is missing from the XML that was read.
    public ActFixBarCode.Header getHeader() {
        return header;
    }

    public void setHeader(ActFixBarCode.Header value) {
        this.header = value;
    }

    // Null when the Content element is missing.
    public ActFixBarCode.Content getContent() {
        return content;
    }

    public void setContent(ActFixBarCode.Content value) {
        this.content = value;
    }

    // The header carries Number, ActDate and Note, in that order; unlike the ActChargeOnShopTypeV2
    // header, it has no charge-on kind and no write-off reference.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", propOrder = {"number", "actDate", "note"})
    public static class Header {

        @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
        protected String number;
        // The schema type is xs:date, and XsdDateAdapter turns the text into a Date and back.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
        protected String note;

        public String getNumber() {
            return number;
        }

        public void setNumber(String value) {
            this.number = value;
        }

        // Returns the held Date object itself, not a copy.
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

    // Wraps the repeated Position elements, each an ActFixBarCodePositionType.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", propOrder = {"position"})
    public static class Content {

        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
        protected List<ActFixBarCodePositionType> position;

        // Creates the list lazily and returns it live; callers append positions to it, and an act
        // read with no positions gives an empty list.
        public List<ActFixBarCodePositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
