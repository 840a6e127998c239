/*
 * EGAIS exchange format, version 1: the recipient's act on a waybill (acceptance, rejection or
 * differences).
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
 * Root type of the version 1 act in the ActTTNSingle namespace, written as Identity, Header,
 * Content in propOrder sequence. Header and Content are nested static classes. Callers create them
 * with new WayBillActType.Header() and new WayBillActType.Content() and then set them here. A null
 * identity, header or content is omitted on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillActType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {"identity", "header", "content"})
public class WayBillActType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected WayBillActType.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected WayBillActType.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public WayBillActType.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillActType.Header value) {
        this.header = value;
    }

    public WayBillActType.Content getContent() {
        return content;
    }

    public void setContent(WayBillActType.Content value) {
        this.content = value;
    }

    // The empty type name makes this an anonymous complex type that exists only inside the act.
    // Its five elements go out as IsAccept, ACTNUMBER, ActDate, WBRegId, Note.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {"isAccept", "actnumber", "actDate", "wBRegId", "note"})
    public static class Header {

        // Uses the version 1 accept type. The v2 to v4 headers each take their own accept type, so
        // values do not pass between versions without conversion.
        @XmlElement(name = "IsAccept", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected AcceptTypeV1 isAccept;
        @XmlElement(name = "ACTNUMBER", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected String actnumber;
        // XsdDateAdapter converts this Date to and from the XML text, and the schema type is
        // declared as xsd:date. The accessors hand over the same mutable Date object, so changing
        // it after setting also changes the act.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        // The field is spelled wBRegId while the accessors use WBRegId. The propOrder entry must
        // keep the field spelling.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected String wBRegId;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected String note;

        public AcceptTypeV1 getIsAccept() {
            return isAccept;
        }

        public void setIsAccept(AcceptTypeV1 value) {
            this.isAccept = value;
        }

        public String getACTNUMBER() {
            return actnumber;
        }

        public void setACTNUMBER(String value) {
            this.actnumber = value;
        }

        public Date getActDate() {
            return actDate;
        }

        public void setActDate(Date value) {
            this.actDate = value;
        }

        public String getWBRegId() {
            return wBRegId;
        }

        public void setWBRegId(String value) {
            this.wBRegId = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {"position"})
    public static class Content {

        // There is no setter. JAXB writes this field directly on unmarshalling, and application
        // code adds positions through getPosition().
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected List<PositionTypeActV1> position;

        // Creates the list on the first call, so the result is not null even when no Position
        // element was read. Items added to the returned list are kept and marshalled in list
        // order; for example, two add calls yield two Position elements.
        public List<PositionTypeActV1> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
