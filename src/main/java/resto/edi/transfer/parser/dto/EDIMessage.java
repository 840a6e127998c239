/*
 * Kontur EDI message format: one EDI message file - the interchange header (sender, recipient,
 * document type) and the one document it carries.
 */
package resto.edi.transfer.parser.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Root of a message file, bound by field access, so JAXB reads and writes the protected fields
 * directly and the accessors play no part in binding. propOrder fixes the child element order as
 * the header first, then the document elements, and an absent element leaves its field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EDIMessage", propOrder = {"interchangeHeader", "order", "orderResponse", "despatchAdvice", "receivingAdvice", "invoice"})
@XmlRootElement(name = "eDIMessage")
public class EDIMessage {

    // id and creationDateTime are attributes of the root element, which is why neither appears in
    // propOrder.
    @XmlAttribute(name = "id")
    protected String id;
    // Converted between XML text and Date by XsdDateTimeAdapter, with the schema type declared as
    // dateTime.
    @XmlAttribute(name = "creationDateTime")
    @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date creationDateTime;
    // Header block whose documentType names one of the document kinds that have a field below;
    // null when the element is missing.
    @XmlElement(name = "interchangeHeader")
    protected EDIMessage.InterchangeHeader interchangeHeader;
    // Each of the five document fields maps to its own element, and this class does not check how
    // many are set or whether the one set matches the header's documentType.
    @XmlElement(name = "order")
    protected OrderDTO order;
    @XmlElement(name = "orderResponse")
    protected OrderResponseDTO orderResponse;
    @XmlElement(name = "despatchAdvice")
    protected DespatchAdviceDTO despatchAdvice;
    @XmlElement(name = "receivingAdvice")
    protected ReceivingAdviceDTO receivingAdvice;
    @XmlElement(name = "invoice")
    protected InvoiceDTO invoice;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public Date getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(Date value) {
        this.creationDateTime = value;
    }

    public EDIMessage.InterchangeHeader getInterchangeHeader() {
        return interchangeHeader;
    }

    public void setInterchangeHeader(EDIMessage.InterchangeHeader value) {
        this.interchangeHeader = value;
    }

    public OrderDTO getOrder() {
        return order;
    }

    public void setOrder(OrderDTO value) {
        this.order = value;
    }

    public OrderResponseDTO getOrderResponse() {
        return orderResponse;
    }

    public void setOrderResponse(OrderResponseDTO value) {
        this.orderResponse = value;
    }

    public DespatchAdviceDTO getDespatchAdvice() {
        return despatchAdvice;
    }

    public void setDespatchAdvice(DespatchAdviceDTO value) {
        this.despatchAdvice = value;
    }

    public ReceivingAdviceDTO getReceivingAdvice() {
        return receivingAdvice;
    }

    public void setReceivingAdvice(ReceivingAdviceDTO value) {
        this.receivingAdvice = value;
    }

    public InvoiceDTO getInvoice() {
        return invoice;
    }

    public void setInvoice(InvoiceDTO value) {
        this.invoice = value;
    }

    // Anonymous XML type (name "") nested inside interchangeHeader, so it has no global type name,
    // and its five children must appear in propOrder sequence.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"sender", "recipient", "documentType", "creationDateTime", "isTest"})
    public static class InterchangeHeader {

        @XmlElement(name = "sender")
        protected String sender;
        @XmlElement(name = "recipient")
        protected String recipient;
        @XmlElement(name = "documentType")
        protected DocumentTypeDTO documentType;
        // The header's own timestamp, separate from the root attribute of the same name, and
        // converted by the same dateTime adapter.
        @XmlElement(name = "creationDateTime")
        @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date creationDateTime;
        // Kept as raw String with no conversion, so a caller must interpret the text itself, and a
        // missing element leaves it null.
        @XmlElement(name = "isTest")
        protected String isTest;

        public String getSender() {
            return sender;
        }

        public void setSender(String value) {
            this.sender = value;
        }

        public String getRecipient() {
            return recipient;
        }

        public void setRecipient(String value) {
            this.recipient = value;
        }

        public DocumentTypeDTO getDocumentType() {
            return documentType;
        }

        public void setDocumentType(DocumentTypeDTO value) {
            this.documentType = value;
        }

        public Date getCreationDateTime() {
            return creationDateTime;
        }

        public void setCreationDateTime(Date value) {
            this.creationDateTime = value;
        }

        public String getIsTest() {
            return isTest;
        }

        public void setIsTest(String value) {
            this.isTest = value;
        }
    }
}
