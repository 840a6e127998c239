/*
 * EGAIS exchange format: the supplier's answer to an act of differences on a waybill.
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
 * Models the supplier's answer to an act of differences as an identity and a Header. The header
 * holds the ConclusionType2 decision, the ticket number and date, the waybill's registration id
 * and a note. JAXB binds the fields directly in propOrder sequence. Header is an anonymous nested
 * type attached through setHeader(), and a null header or field is left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfirmTicketType", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", propOrder = {"identity", "header"})
public class ConfirmTicketType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
    protected ConfirmTicketType.Header header;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ConfirmTicketType.Header getHeader() {
        return header;
    }

    public void setHeader(ConfirmTicketType.Header value) {
        this.header = value;
    }

    // Header elements are written as decision, ticket number, date, waybill id, note; the order is
    // fixed by propOrder.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", propOrder = {"isConfirm", "ticketNumber", "ticketDate", "wBRegId", "note"})
    public static class Header {

        // Uses ConclusionType2, a separate enum from the one in the repeal answer, even though
        // both hold the same two texts.
        @XmlElement(name = "IsConfirm", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
        protected ConclusionType2 isConfirm;
        @XmlElement(name = "TicketNumber", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
        protected String ticketNumber;
        // Schema type date with no time part, converted by XsdDateAdapter, unlike the dateTime
        // confirm date of the repeal answer.
        @XmlElement(name = "TicketDate", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date ticketDate;
        // Field wBRegId with accessors getWBRegId and setWBRegId; the XML name WBRegId is taken
        // from this annotation, not derived from the field name.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
        protected String wBRegId;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
        protected String note;

        public ConclusionType2 getIsConfirm() {
            return isConfirm;
        }

        public void setIsConfirm(ConclusionType2 value) {
            this.isConfirm = value;
        }

        public String getTicketNumber() {
            return ticketNumber;
        }

        public void setTicketNumber(String value) {
            this.ticketNumber = value;
        }

        public Date getTicketDate() {
            return ticketDate;
        }

        public void setTicketDate(Date value) {
            this.ticketDate = value;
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
