/*
 * EGAIS exchange format, version 4: an act writing goods off the store (register 1), whole or by
 * volume taken from marked containers.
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
 * Models a version 4 store write-off act with the same identity, Header and Content shape as the
 * version 3 act, but in the version 4 namespace and with ActWriteOffPositionType4 lines, which may
 * carry a volume block. JAXB binds the fields directly in propOrder sequence. Callers attach
 * Header and Content, then add lines to getPosition(). A null part is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffTypeV4", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4", propOrder = {"identity", "header", "content"})
public class ActWriteOffTypeV4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected ActWriteOffTypeV4.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected ActWriteOffTypeV4.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ActWriteOffTypeV4.Header getHeader() {
        return header;
    }

    public void setHeader(ActWriteOffTypeV4.Header value) {
        this.header = value;
    }

    public ActWriteOffTypeV4.Content getContent() {
        return content;
    }

    public void setContent(ActWriteOffTypeV4.Content value) {
        this.content = value;
    }

    // Header elements are written in the order number, date, reason, note; all are qualified in
    // the version 4 namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4", propOrder = {"actNumber", "actDate", "typeWriteOff", "note"})
    public static class Header {

        @XmlElement(name = "ActNumber", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        protected String actNumber;
        // Schema type date, with no time of day; XsdDateAdapter turns it into a Date and back.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        // The same TypeWriteOff enum as the version 3 and shop headers, so one reason value can be
        // used for every write-off act.
        @XmlElement(name = "TypeWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        protected TypeWriteOff typeWriteOff;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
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
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4", propOrder = {"position"})
    public static class Content {

        // Typed for version 4 lines, so each entry may carry a writeoffvolume block that the
        // version 3 list can't hold.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        protected List<ActWriteOffPositionType4> position;

        public List<ActWriteOffPositionType4> getPosition() {
            // Creates the list on first call and returns the live list, so additions made through
            // it are marshalled in the order they were added.
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
