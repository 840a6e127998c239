/*
 * EGAIS exchange format, version 4: a waybill (TTN) with its header, transport, parties and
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
 * JAXB accesses the fields directly, so the accessors are not called during conversion. propOrder
 * writes Identity before Header and Content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillTypeV4", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4", propOrder = {"identity", "header", "content"})
public class WayBillTypeV4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String identity;
    // Remains null when the Header element is absent; the getter returns whatever is stored.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected WayBillTypeV4.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected WayBillTypeV4.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public WayBillTypeV4.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillTypeV4.Header value) {
        this.header = value;
    }

    public WayBillTypeV4.Content getContent() {
        return content;
    }

    public void setContent(WayBillTypeV4.Content value) {
        this.content = value;
    }

    // An anonymous type for the Header element, with ten propOrder entries and no unitType.
    // Renaming a listed field without changing propOrder makes creating the JAXB context fail.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4", propOrder = {"type", "number", "date", "shippingDate", "transport", "shipper", "consignee", "supplier", "base", "note"})
    public static class Header {

        // Typed to WbTypeV4, so values of the other WbType classes do not fit setType here.
        @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected WbTypeV4 type;
        // The lower-case field name is what propOrder uses, while the element and the
        // getNUMBER/setNUMBER accessors use NUMBER.
        @XmlElement(name = "NUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected String number;
        // Date and ShippingDate both pass through XsdDateAdapter, which converts between the
        // element text and a Date, and are declared as xsd:date by XmlSchemaType.
        @XmlElement(name = "Date", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date date;
        @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date shippingDate;
        // A TransportTypeV4 object, or null when no Transport element was read.
        @XmlElement(name = "Transport", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected TransportTypeV4 transport;
        // The shipper takes OrgInfoRusV2, while consignee and supplier take OrgInfoV2, so each
        // slot needs its own class.
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected OrgInfoRusV2 shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected OrgInfoV2 consignee;
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected OrgInfoV2 supplier;
        // Base and Note are plain strings, with no conversion or checks on either read or write.
        @XmlElement(name = "Base", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected String base;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected String note;

        public WbTypeV4 getType() {
            return type;
        }

        public void setType(WbTypeV4 value) {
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

        public TransportTypeV4 getTransport() {
            return transport;
        }

        public void setTransport(TransportTypeV4 value) {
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
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4", propOrder = {"position"})
    public static class Content {

        // Each Position element under Content maps to one PositionTypeTtnV4 entry, in document
        // order, with no wrapper element.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
        protected List<PositionTypeTtnV4> position;

        // Replaces a null field with a stored empty list, so the result is never null, including
        // for a Content that had no Position elements. The same list is returned on every call and
        // it is live; with no setter, callers add lines to it directly.
        public List<PositionTypeTtnV4> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
