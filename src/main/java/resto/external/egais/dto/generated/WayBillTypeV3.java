/*
 * EGAIS exchange format, version 3: a waybill (TTN) with its header, transport, parties and
 * lines.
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
 * Field-level JAXB access means these getters and setters play no part in conversion. The root
 * propOrder keeps Identity, Header and Content in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillTypeV3", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", propOrder = {"identity", "header", "content"})
public class WayBillTypeV3 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected String identity;
    // Null when the document has no Header element and none has been set. Callers must check
    // before reading through it.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected WayBillTypeV3.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected WayBillTypeV3.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public WayBillTypeV3.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillTypeV3.Header value) {
        this.header = value;
    }

    public WayBillTypeV3.Content getContent() {
        return content;
    }

    public void setContent(WayBillTypeV3.Content value) {
        this.content = value;
    }

    // This anonymous Header type has the same ten-entry propOrder as the V2 header, without
    // unitType. Each entry must name a declared field for the JAXB context to build.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", propOrder = {"type", "number", "date", "shippingDate", "transport", "shipper", "consignee", "supplier", "base", "note"})
    public static class Header {

        // Typed to WbTypeV3; setType accepts only that class.
        @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected WbTypeV3 type;
        // Stored in the lower-case field number but exposed as NUMBER, both as an element name and
        // in the accessor names.
        @XmlElement(name = "NUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected String number;
        // XsdDateAdapter converts the text of Date and ShippingDate to Date objects and back.
        // XmlSchemaType declares each as xsd:date.
        @XmlElement(name = "Date", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date date;
        @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date shippingDate;
        // Holds a TransportTypeV3, or null when the Transport element is missing.
        @XmlElement(name = "Transport", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected TransportTypeV3 transport;
        // OrgInfoRusV2 for the shipper and OrgInfoV2 for consignee and supplier; each setter takes
        // only its own class.
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected OrgInfoRusV2 shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected OrgInfoV2 consignee;
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected OrgInfoV2 supplier;
        // Base and Note carry plain text with no adapter or validation, and null passes straight
        // through.
        @XmlElement(name = "Base", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected String base;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected String note;

        public WbTypeV3 getType() {
            return type;
        }

        public void setType(WbTypeV3 value) {
            this.type = value;
        }

        public String getNUMBER() {
            return number;
        }

        public void setNUMBER(String value) {
            this.number = value;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date value) {
            this.date = value;
        }

        public Date getShippingDate() {
            return shippingDate;
        }

        public void setShippingDate(Date value) {
            this.shippingDate = value;
        }

        public TransportTypeV3 getTransport() {
            return transport;
        }

        public void setTransport(TransportTypeV3 value) {
            this.transport = value;
        }

        public OrgInfoRusV2 getShipper() {
            return shipper;
        }

        public void setShipper(OrgInfoRusV2 value) {
            this.shipper = value;
        }

        public OrgInfoV2 getConsignee() {
            return consignee;
        }

        public void setConsignee(OrgInfoV2 value) {
            this.consignee = value;
        }

        public OrgInfoV2 getSupplier() {
            return supplier;
        }

        public void setSupplier(OrgInfoV2 value) {
            this.supplier = value;
        }

        public String getBase() {
            return base;
        }

        public void setBase(String value) {
            this.base = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", propOrder = {"position"})
    public static class Content {

        // One PositionTypeTtnV3 entry per Position element under Content, kept in document order,
        // with no wrapper element.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
        protected List<PositionTypeTtnV3> position;

        // If the field is null, stores a new empty list before returning it, so callers never see
        // null. The list returned is the object's own, so additions change this Content, and there
        // is no setter to replace it.
        public List<PositionTypeTtnV3> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
