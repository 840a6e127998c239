/*
 * EGAIS exchange format, version 1: a waybill (TTN) with its header, transport, parties and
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
 * Field access means JAXB never calls these accessors while converting. The root propOrder writes
 * Identity first, then Header, then Content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"identity", "header", "content"})
public class WayBillType {

    // A plain string with no adapter. It stays null when the Identity element is absent.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected WayBillType.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected WayBillType.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public WayBillType.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillType.Header value) {
        this.header = value;
    }

    public WayBillType.Content getContent() {
        return content;
    }

    public void setContent(WayBillType.Content value) {
        this.content = value;
    }

    // The Header is an anonymous nested type. Its eleven propOrder entries, from type through
    // note, set the order of the child elements on output, and each must match a field name. A
    // mismatch makes building the JAXB context fail.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"type", "unitType", "number", "date", "shippingDate", "transport", "shipper", "consignee", "supplier", "base", "note"})
    public static class Header {

        @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected WbTypeV1 type;
        // UnitType appears only in this waybill header; the V2, V3 and V4 headers have no such
        // field.
        @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected WbUnitTypeV1 unitType;
        // The field is named number, while the element and the getNUMBER/setNUMBER accessors use
        // NUMBER. propOrder uses the lower-case field name.
        @XmlElement(name = "NUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected String number;
        // Both date fields go through XsdDateAdapter, which converts the element text to a Date
        // and back. XmlSchemaType declares each as xsd:date.
        @XmlElement(name = "Date", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date date;
        @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date shippingDate;
        // A nested TransportTypeV1 object, left null when the Transport element is missing.
        @XmlElement(name = "Transport", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected TransportTypeV1 transport;
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected OrgInfo shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected OrgInfo consignee;
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected OrgInfo supplier;
        // Base and Note are plain text with no adapter and no checks. Their setters store whatever
        // is passed, null included.
        @XmlElement(name = "Base", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected String base;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected String note;

        public WbTypeV1 getType() {
            return type;
        }

        public void setType(WbTypeV1 value) {
            this.type = value;
        }

        public WbUnitTypeV1 getUnitType() {
            return unitType;
        }

        public void setUnitType(WbUnitTypeV1 value) {
            this.unitType = value;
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

        public TransportTypeV1 getTransport() {
            return transport;
        }

        public void setTransport(TransportTypeV1 value) {
            this.transport = value;
        }

        public OrgInfo getShipper() {
            return shipper;
        }

        public void setShipper(OrgInfo value) {
            this.shipper = value;
        }

        public OrgInfo getConsignee() {
            return consignee;
        }

        public void setConsignee(OrgInfo value) {
            this.consignee = value;
        }

        public OrgInfo getSupplier() {
            return supplier;
        }

        public void setSupplier(OrgInfo value) {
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
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"position"})
    public static class Content {

        // Each Position element directly under Content becomes one PositionTypeTtnV1 entry, in
        // document order, with no wrapper element.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
        protected List<PositionTypeTtnV1> position;

        // Never returns null: a missing list is replaced with an empty one on first call and kept.
        // The list is returned live, and Content has no setter, so waybill lines are attached by
        // adding to it.
        public List<PositionTypeTtnV1> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
