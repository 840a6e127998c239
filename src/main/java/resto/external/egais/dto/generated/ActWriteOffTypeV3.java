/*
 * EGAIS exchange format, version 3: an act writing goods off the store (register 1).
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
 * Models a version 3 store write-off act: an identity, a Header (number, date, reason, note) and a
 * Content list of ActWriteOffPositionType3 lines. JAXB reads and writes the fields directly, in
 * propOrder sequence, as qualified elements of the version 3 namespace. A caller builds Header and
 * Content, attaches them with the setters and fills the lines through getPosition(). A part left
 * null is omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffTypeV3", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"identity", "header", "content"})
public class ActWriteOffTypeV3 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected ActWriteOffTypeV3.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected ActWriteOffTypeV3.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ActWriteOffTypeV3.Header getHeader() {
        return header;
    }

    public void setHeader(ActWriteOffTypeV3.Header value) {
        this.header = value;
    }

    public ActWriteOffTypeV3.Content getContent() {
        return content;
    }

    public void setContent(ActWriteOffTypeV3.Content value) {
        this.content = value;
    }

    // An anonymous nested type whose elements keep a fixed order: act number, date, write-off
    // reason, note.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"actNumber", "actDate", "typeWriteOff", "note"})
    public static class Header {

        @XmlElement(name = "ActNumber", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
        protected String actNumber;
        // Carried as schema type date, with XsdDateAdapter converting to and from java.util.Date;
        // any time part held in the Date isn't part of the schema type.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        // The reason enum shared with the shop act and the version 4 act, so one mapping of
        // reasons serves all three.
        @XmlElement(name = "TypeWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
        protected TypeWriteOff typeWriteOff;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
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
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"position"})
    public static class Content {

        // Holds version 3 lines only; a version 4 line with a volume block can't go into this
        // list.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
        protected List<ActWriteOffPositionType3> position;

        public List<ActWriteOffPositionType3> getPosition() {
            // Lazily creates the list, so callers get a live, non-null list to add to. If no lines
            // are added, the Content element is written with no Position children.
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
