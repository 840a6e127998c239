/*
 * EGAIS exchange format, version 2 and later: the registration ticket of a waybill, with the form
 * 2 id of each line.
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
 * JAXB uses field access here, so the accessors are bypassed during conversion. The root propOrder
 * keeps Header ahead of Content on output, and its entries must match the field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillInformF2RegType", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {"header", "content"})
public class WayBillInformF2RegType {

    // Null until it is set, or until a ticket containing a Header element is read. The getter does
    // not create a default.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
    protected WayBillInformF2RegType.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
    protected WayBillInformF2RegType.Content content;

    public WayBillInformF2RegType.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillInformF2RegType.Header value) {
        this.header = value;
    }

    public WayBillInformF2RegType.Content getContent() {
        return content;
    }

    public void setContent(WayBillInformF2RegType.Content value) {
        this.content = value;
    }

    // An anonymous nested type for the Header element. The nine propOrder entries fix the order of
    // the child elements when written. Each entry must equal a declared field name, or building
    // the JAXB context fails.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {"identity", "wBRegId", "eGAISFixNumber", "eGAISFixDate", "wbnumber", "wBDate", "shipper", "consignee", "supplier"})
    public static class Header {

        @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected String identity;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected String wBRegId;
        @XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected String eGAISFixNumber;
        // The adapter turns the element text into a Date on read and back into text on write.
        // XmlSchemaType declares the value as xsd:date, and wBDate below is handled the same way.
        @XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date eGAISFixDate;
        // Only the field is lower case; the element name and the getWBNUMBER/setWBNUMBER pair keep
        // the upper-case form.
        @XmlElement(name = "WBNUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected String wbnumber;
        @XmlElement(name = "WBDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date wBDate;
        // The shipper slot takes OrgInfoRusV2, while consignee and supplier take OrgInfoV2. Each
        // setter is typed to its own class, so a caller must build the class that matches the slot
        // it fills.
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected OrgInfoRusV2 shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected OrgInfoV2 consignee;
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected OrgInfoV2 supplier;

        public String getIdentity() {
            return identity;
        }

        public void setIdentity(String value) {
            this.identity = value;
        }

        public String getWBRegId() {
            return wBRegId;
        }

        public void setWBRegId(String value) {
            this.wBRegId = value;
        }

        public String getEGAISFixNumber() {
            return eGAISFixNumber;
        }

        public void setEGAISFixNumber(String value) {
            this.eGAISFixNumber = value;
        }

        public Date getEGAISFixDate() {
            return eGAISFixDate;
        }

        public void setEGAISFixDate(Date value) {
            this.eGAISFixDate = value;
        }

        public String getWBNUMBER() {
            return wbnumber;
        }

        public void setWBNUMBER(String value) {
            this.wbnumber = value;
        }

        public Date getWBDate() {
            return wBDate;
        }

        public void setWBDate(Date value) {
            this.wBDate = value;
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
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {"position"})
    public static class Content {

        // Repeated Position elements sit directly under Content with no wrapper. Each one becomes
        // an InformF2PositionType entry, in document order.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
        protected List<InformF2PositionType> position;

        // Creates and stores an empty list on first use, so the result is never null even when no
        // Position element was read. The returned list is the field itself. There is no setter, so
        // lines are added by mutating this list.
        public List<InformF2PositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
