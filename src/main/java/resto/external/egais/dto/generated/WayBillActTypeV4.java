/*
 * EGAIS exchange format, version 4: the recipient's act on a waybill (acceptance, rejection or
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
 * Version 4 act in the ActTTNSingle_v4 namespace. Unlike the earlier act versions it carries a
 * Transport element, which propOrder places between Header and Content, giving Identity, Header,
 * Transport, Content. Header and Content are still anonymous nested types that callers create and
 * set here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillActTypeV4", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4", propOrder = {"identity", "header", "transport", "content"})
public class WayBillActTypeV4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected WayBillActTypeV4.Header header;
    // Typed as TransportActType, not TransportTypeV4. A null value omits the Transport element
    // entirely.
    @XmlElement(name = "Transport", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected TransportActType transport;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected WayBillActTypeV4.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public WayBillActTypeV4.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillActTypeV4.Header value) {
        this.header = value;
    }

    public TransportActType getTransport() {
        return transport;
    }

    public void setTransport(TransportActType value) {
        this.transport = value;
    }

    public WayBillActTypeV4.Content getContent() {
        return content;
    }

    public void setContent(WayBillActTypeV4.Content value) {
        this.content = value;
    }

    // Anonymous header type whose five elements follow the propOrder sequence from IsAccept to
    // Note, matching the earlier act versions apart from the namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4", propOrder = {"isAccept", "actnumber", "actDate", "wBRegId", "note"})
    public static class Header {

        // Holds the v4 accept type. A null value drops IsAccept from the output.
        @XmlElement(name = "IsAccept", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        protected AcceptTypeV4 isAccept;
        @XmlElement(name = "ACTNUMBER", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        protected String actnumber;
        // Converted through XsdDateAdapter and declared as xsd:date. The accessors share the
        // mutable Date reference without copying.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date actDate;
        // The field spelling wBRegId, not the accessor spelling WBRegId, is what propOrder must
        // list.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        protected String wBRegId;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        protected String note;

        public AcceptTypeV4 getIsAccept() {
            return isAccept;
        }

        public void setIsAccept(AcceptTypeV4 value) {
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

    // Content holds the repeated Position element of PositionTypeActV4 items and comes last in the
    // act.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4", propOrder = {"position"})
    public static class Content {

        // With field access JAXB sets this list directly, so the class offers only a getter.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
        protected List<PositionTypeActV4> position;

        // Creates the list the first time it is needed, so callers always receive a non-null list.
        // Items added to it are marshalled in insertion order, and an empty list yields no
        // Position elements.
        public List<PositionTypeActV4> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
