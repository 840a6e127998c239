/*
 * EGAIS exchange format: the answer to a request to repeal a waybill.
 */
package resto.external.egais.dto.generated;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the answer to a waybill repeal request as an identity and a Header. The header holds the
 * decision, the answer's number and timestamp, the waybill's registration id and a note. JAXB
 * binds the fields directly in propOrder sequence. Header is an anonymous nested type, so it is
 * built separately and attached with setHeader(). A null header is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfirmRepealWB", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", propOrder = {"identity", "header"})
public class ConfirmRepealWB {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
    protected ConfirmRepealWB.Header header;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ConfirmRepealWB.Header getHeader() {
        return header;
    }

    public void setHeader(ConfirmRepealWB.Header value) {
        this.header = value;
    }

    // Header elements are written as decision, number, date-time, waybill id, note, and each may
    // be null, in which case it is omitted.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", propOrder = {"isConfirm", "confirmNumber", "confirmDate", "wBRegId", "note"})
    public static class Header {

        // Typed ConclusionType3, so the decision is written as the text Accepted or Rejected.
        @XmlElement(name = "IsConfirm", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        protected ConclusionType3 isConfirm;
        @XmlElement(name = "ConfirmNumber", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        protected String confirmNumber;
        // Declared as schema type dateTime and converted by XsdDateTimeAdapter, so the time of day
        // is part of the value, whereas the ticket date in ConfirmTicketType is a plain date.
        @XmlElement(name = "ConfirmDate", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date confirmDate;
        // The field name starts with a lowercase w and its accessors are getWBRegId and
        // setWBRegId; with field access the element name WBRegId comes only from this annotation.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        protected String wBRegId;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        protected String note;

        public ConclusionType3 getIsConfirm() {
            return isConfirm;
        }

        public void setIsConfirm(ConclusionType3 value) {
            this.isConfirm = value;
        }

        public String getConfirmNumber() {
            return confirmNumber;
        }

        public void setConfirmNumber(String value) {
            this.confirmNumber = value;
        }

        public Date getConfirmDate() {
            return confirmDate;
        }

        public void setConfirmDate(Date value) {
            this.confirmDate = value;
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
}
