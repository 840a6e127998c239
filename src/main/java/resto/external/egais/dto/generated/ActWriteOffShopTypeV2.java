/*
 * EGAIS exchange format, version 2: an act writing goods off the shop floor (register 2).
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
 * Models a whole shop write-off act as an identity, a Header and a Content, each bound by JAXB
 * field access. Header holds the act number, date, write-off reason and note; Content holds the
 * positions. Header and Content are anonymous schema types tied to this act. To build an act, a
 * caller creates both parts, passes them to the setters and adds lines through
 * Content.getPosition(). A null header or content is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffShopTypeV2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2", propOrder = {"identity", "header", "content"})
public class ActWriteOffShopTypeV2 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected ActWriteOffShopTypeV2.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
    protected ActWriteOffShopTypeV2.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ActWriteOffShopTypeV2.Header getHeader() {
        return header;
    }

    public void setHeader(ActWriteOffShopTypeV2.Header value) {
        this.header = value;
    }

    public ActWriteOffShopTypeV2.Content getContent() {
        return content;
    }

    public void setContent(ActWriteOffShopTypeV2.Content value) {
        this.content = value;
    }

    // Header elements are written in the order number, date, reason, note. Every field is optional
    // on the Java side, and a null one is omitted.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2", propOrder = {"actNumber", "actDate", "typeWriteOff", "note"})
    public static class Header {

        @XmlElement(name = "ActNumber", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
        protected String actNumber;
        // Declared as schema type date, which has no time-of-day part. XsdDateAdapter does the
        // conversion between the Date object and the element text.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        // Uses the same TypeWriteOff reason enum as the headers of the version 3 and version 4
        // store write-off acts.
        @XmlElement(name = "TypeWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
        protected TypeWriteOff typeWriteOff;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
        protected String note;

        public String getActNumber() {
            return actNumber;
        }

        public void setActNumber(String value) {
            this.actNumber = value;
        }

        public Date getActDate() {
            return actDate;
        }

        public void setActDate(Date value) {
            this.actDate = value;
        }

        public TypeWriteOff getTypeWriteOff() {
            return typeWriteOff;
        }

        public void setTypeWriteOff(TypeWriteOff value) {
            this.typeWriteOff = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2", propOrder = {"position"})
    public static class Content {

        // There is no setter; positions are added to the list that getPosition() returns, and each
        // one is written as a Position element in insertion order.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActWriteOffShop_v2")
        protected List<ActWriteOffShopPositionType> position;

        public List<ActWriteOffShopPositionType> getPosition() {
            // Creates the list on first call, so the result is never null. A Content with no
            // positions is still written, as an element with no Position children.
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
