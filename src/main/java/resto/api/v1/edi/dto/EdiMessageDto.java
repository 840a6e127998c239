/*
 * EDI message envelope: id, creation time, header (sender, recipient, document type) and one body:
 * an order, an order response or an invoice.
 */
package resto.api.v1.edi.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ediMessage root element lets a JAXBContext unmarshal a whole message straight into this
 * class; fields are bound directly, and this class defines no toString.
 */
@XmlRootElement(name = "ediMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class EdiMessageDto {

    /**
     * A plain String, so JAXB neither requires nor checks any particular id format.
     */
    @XmlElement
    private String id;

    @XmlElement
    private Date creationDateTime;

    @XmlElement
    private Header header;

    /**
     * order, ordersp and invoice are independent fields: nothing here requires exactly one of
     * them, and each non-null one is written as its own element under the name of its field.
     */
    @XmlElement
    private OrderDto order;

    @XmlElement
    private OrderResponseDto ordersp;

    @XmlElement
    private InvoiceDto invoice;

    /**
     * Public and static with the implicit no-argument constructor, which JAXB needs in order to
     * create it; ObjectFactory also builds it.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Header {

        @XmlElement
        private ContractorDto sender;

        @XmlElement
        private ContractorDto recipient;

        /**
         * DocumentTypeDto has the single constant ORDERS, which JAXB writes as its name; any other
         * text fails to map to a constant.
         */
        @XmlElement
        private DocumentTypeDto documentType;

        public ContractorDto getSender() {
            return sender;
        }

        public void setSender(ContractorDto sender) {
            this.sender = sender;
        }

        public ContractorDto getRecipient() {
            return recipient;
        }

        public void setRecipient(ContractorDto recipient) {
            this.recipient = recipient;
        }

        public DocumentTypeDto getDocumentType() {
            return documentType;
        }

        public void setDocumentType(DocumentTypeDto documentType) {
            this.documentType = documentType;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(Date creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * The Header object is stored by reference, not copied, so changes made afterwards through the
     * caller's reference show in this message.
     */
    public void setHeader(Header header) {
        this.header = header;
    }

    public OrderDto getOrder() {
        return order;
    }

    public void setOrder(OrderDto order) {
        this.order = order;
    }

    public OrderResponseDto getOrdersp() {
        return ordersp;
    }

    public void setOrdersp(OrderResponseDto ordersp) {
        this.ordersp = ordersp;
    }

    public InvoiceDto getInvoice() {
        return invoice;
    }

    public void setInvoice(InvoiceDto invoice) {
        this.invoice = invoice;
    }
}
