/*
 * EGAIS exchange format, version 1: the registration ticket of a waybill, with the form B id of
 * each line.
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
 * With FIELD access, JAXB reads and writes the protected fields directly. The getters and setters
 * below are therefore not used during XML conversion, and logic added to them would not run then.
 * The propOrder entries are Java field names, and they put Header before Content when the ticket
 * is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillInformBRegType", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {"header", "content"})
public class WayBillInformBRegType {

    // Stays null when no Header element was read and none was set. The getter returns it
    // unchanged, so callers must check for null before reading header fields.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
    protected WayBillInformBRegType.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
    protected WayBillInformBRegType.Content content;

    public WayBillInformBRegType.Header getHeader() {
        return header;
    }

    public void setHeader(WayBillInformBRegType.Header value) {
        this.header = value;
    }

    public WayBillInformBRegType.Content getContent() {
        return content;
    }

    public void setContent(WayBillInformBRegType.Content value) {
        this.content = value;
    }

    // The empty type name makes this an anonymous type nested in the Header element. Its propOrder
    // lists the fields exactly as declared, such as wBRegId and eGAISFixNumber. Renaming a field
    // without updating this list makes creating the JAXB context fail.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {"identity", "wBRegId", "eGAISFixNumber", "eGAISFixDate", "wbnumber", "wBDate", "shipper", "consignee", "supplier"})
    public static class Header {

        @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String identity;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String wBRegId;
        @XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String eGAISFixNumber;
        // XsdDateAdapter converts between the element text and a Date in both directions.
        // XmlSchemaType marks the value as an xsd:date. The wBDate field below uses the same pair.
        @XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date eGAISFixDate;
        // The field name is lower case, while the element and the accessors spell it WBNUMBER.
        // propOrder refers to the field spelling, so the two spellings are not interchangeable
        // there.
        @XmlElement(name = "WBNUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String wbnumber;
        @XmlElement(name = "WBDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date wBDate;
        // Shipper, consignee and supplier all use OrgInfo in this format, so one party class fits
        // all three setters.
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected OrgInfo shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected OrgInfo consignee;
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected OrgInfo supplier;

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
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {"position"})
    public static class Content {

        // Each Position element directly under Content becomes one list entry, in document order.
        // No wrapper element surrounds them.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected List<InformBPositionType> position;

        // Returns the live list, not a copy, and Content has no setter, so adding to this list is
        // how lines are attached. JAXB fills the field itself, so a Content read with no Position
        // elements can still hold null. The first call then stores an empty list, so the result is
        // never null.
        public List<InformBPositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
