/*
 * EGAIS exchange format: a ticket on a sent document - its receipt by EGAIS (Result) or the
 * result of its processing (OperationResult). Keeps its place in the received XML for error
 * messages.
 */
package resto.external.egais.dto.generated;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.sun.xml.bind.Locatable;
import com.sun.xml.bind.annotation.XmlLocation;
import org.xml.sax.Locator;

/**
 * The class implements Locatable so the JAXB reference implementation can report where in the
 * parsed XML this ticket was found. propOrder lists the nine XML elements in output order and
 * leaves out the locator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TicketType", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {"ticketDate", "identity", "docId", "transportId", "regID", "docHash", "docType", "result", "operationResult"})
public class TicketType implements Locatable {

    // XsdDateTimeAdapter converts between XML dateTime text and Date. The same Date instance is
    // returned, not a copy.
    @XmlElement(name = "TicketDate", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date ticketDate;
    // Identity, DocId, TransportId, RegID, DocHash and DocType are all kept as raw text. Nothing
    // in this class checks them or links them to a document that was sent.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String identity;
    @XmlElement(name = "DocId", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String docId;
    @XmlElement(name = "TransportId", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String transportId;
    @XmlElement(name = "RegID", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String regID;
    @XmlElement(name = "DocHash", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String docHash;
    @XmlElement(name = "DocType", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String docType;
    // Result and OperationResult are separate optional children, and nothing here requires either
    // one. A consumer should test both for null before reading a conclusion.
    @XmlElement(name = "Result", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected TicketType.Result result;
    @XmlElement(name = "OperationResult", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected TicketType.OperationResult operationResult;

    public Date getTicketDate() {
        return ticketDate;
    }

    public void setTicketDate(Date value) {
        this.ticketDate = value;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String value) {
        this.docId = value;
    }

    public String getTransportId() {
        return transportId;
    }

    public void setTransportId(String value) {
        this.transportId = value;
    }

    public String getRegID() {
        return regID;
    }

    public void setRegID(String value) {
        this.regID = value;
    }

    public String getDocHash() {
        return docHash;
    }

    public void setDocHash(String value) {
        this.docHash = value;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String value) {
        this.docType = value;
    }

    public TicketType.Result getResult() {
        return result;
    }

    public void setResult(TicketType.Result value) {
        this.result = value;
    }

    public TicketType.OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(TicketType.OperationResult value) {
        this.operationResult = value;
    }

    // The JAXB runtime fills this with the SAX position of the element while unmarshalling.
    // XmlTransient keeps it out of the XML, so it is never written and stays null for tickets
    // built in code.
    @XmlLocation
    @XmlTransient
    protected Locator locator;

    // This returns that locator, or null when the ticket did not come from unmarshalling, so code
    // that builds error messages from it must handle null.
    @Override
    public Locator sourceLocation() {
        return locator;
    }

    // An anonymous nested type, marked by its empty name, that is bound only to the Result child.
    // It carries a conclusion, its time and free-text comments in that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {"conclusion", "conclusionDate", "comments"})
    public static class Result {

        // ConclusionType is shared with OperationResult, so both children report their outcome
        // with the same values.
        @XmlElement(name = "Conclusion", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        protected ConclusionType conclusion;
        // Converted by the same dateTime adapter as the ticket date.
        @XmlElement(name = "ConclusionDate", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date conclusionDate;
        // Free text, stored as received and not interpreted.
        @XmlElement(name = "Comments", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        protected String comments;

        public ConclusionType getConclusion() {
            return conclusion;
        }

        public void setConclusion(ConclusionType value) {
            this.conclusion = value;
        }

        public Date getConclusionDate() {
            return conclusionDate;
        }

        public void setConclusionDate(Date value) {
            this.conclusionDate = value;
        }

        public String getComments() {
            return comments;
        }

        public void setComments(String value) {
            this.comments = value;
        }
    }

    // The second anonymous nested type. It names an operation and gives its outcome, time and
    // comment in that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {"operationName", "operationResult", "operationDate", "operationComment"})
    public static class OperationResult {

        @XmlElement(name = "OperationName", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        protected String operationName;
        // The element name OperationResult appears at two levels: once for the outer child and
        // once for this outcome inside it. The two are told apart only by their nesting.
        @XmlElement(name = "OperationResult", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        protected ConclusionType operationResult;
        // Also goes through XsdDateTimeAdapter, as an XML dateTime.
        @XmlElement(name = "OperationDate", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date operationDate;
        // Optional free text. A null value omits the element when marshalled.
        @XmlElement(name = "OperationComment", namespace = "http://fsrar.ru/WEGAIS/Ticket")
        protected String operationComment;

        public String getOperationName() {
            return operationName;
        }

        public void setOperationName(String value) {
            this.operationName = value;
        }

        public ConclusionType getOperationResult() {
            return operationResult;
        }

        public void setOperationResult(ConclusionType value) {
            this.operationResult = value;
        }

        public Date getOperationDate() {
            return operationDate;
        }

        public void setOperationDate(Date value) {
            this.operationDate = value;
        }

        public String getOperationComment() {
            return operationComment;
        }

        public void setOperationComment(String value) {
            this.operationComment = value;
        }
    }
}
