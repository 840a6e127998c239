/*
 * EGAIS exchange format, version 2: an act putting goods on the shop balance directly.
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
 * JAXB binds the fields directly and writes Identity, Header and Content in that order, so the
 * accessors are only for Java callers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActChargeOnShopTypeV2", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", propOrder = {"identity", "header", "content"})
public class ActChargeOnShopTypeV2 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected String identity;
    // Header and Content are the nested classes below; each is an anonymous XML type, as its empty
    // type name shows, local to this element.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected ActChargeOnShopTypeV2.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
    protected ActChargeOnShopTypeV2.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    // Null when the Header element is missing. Nothing creates a Header automatically, so code
    // building an act must set one, or the element is left out when written.
    public ActChargeOnShopTypeV2.Header getHeader() {
        return header;
    }

    public void setHeader(ActChargeOnShopTypeV2.Header value) {
        this.header = value;
    }

    // Null when Content is missing, as with the header.
    public ActChargeOnShopTypeV2.Content getContent() {
        return content;
    }

    public void setContent(ActChargeOnShopTypeV2.Content value) {
        this.content = value;
    }

    // The header elements are written in the order Number, ActDate, TypeChargeOn, ActWriteOff,
    // Note.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", propOrder = {"number", "actDate", "typeChargeOn", "actWriteOff", "note"})
    public static class Header {

        @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        protected String number;
        // The schema type is xs:date, a calendar date without a time of day; XsdDateAdapter
        // converts between that text and Date.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        @XmlElement(name = "TypeChargeOn", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        protected TypeChargeOn typeChargeOn;
        // ActWriteOff is kept as plain text, exactly as read; it is null when the element is
        // absent.
        @XmlElement(name = "ActWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        protected String actWriteOff;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        protected String note;

        public String getNumber() {
            return number;
        }

        public void setNumber(String value) {
            this.number = value;
        }

        // Returns the stored Date object itself, so changing it changes the act's date.
        public Date getActDate() {
            return actDate;
        }

        public void setActDate(Date value) {
            this.actDate = value;
        }

        // Holds the charge-on kind as the TypeChargeOn type; it is null when the element is
        // absent.
        public TypeChargeOn getTypeChargeOn() {
            return typeChargeOn;
        }

        public void setTypeChargeOn(TypeChargeOn value) {
            this.typeChargeOn = value;
        }

        public String getActWriteOff() {
            return actWriteOff;
        }

        public void setActWriteOff(String value) {
            this.actWriteOff = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    // Content contains only the repeated Position elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", propOrder = {"position"})
    public static class Content {

        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2")
        protected List<ActChargeOnShopPositionType> position;

        // Creates the list empty on the first call and returns it live. There is no setter, so
        // positions are added to the returned list, and an act read without Position elements
        // yields an empty list rather than null.
        public List<ActChargeOnShopPositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
