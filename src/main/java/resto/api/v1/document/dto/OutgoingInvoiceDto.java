/*
 * Represents an outgoing invoice as a root document element, with its lines nested under
 * items/item. The entity constructor reads an OutgoingInvoice header and refers to each related
 * entity both by UUID and by code. It records the optionally linked IncomingInvoice by UUID and
 * takes already built OutgoingInvoiceItemDto lines from the caller, so items are converted
 * separately before the header is assembled. Only @XmlElement fields are bound, and the no-arg
 * constructor serves JAXB when reading XML.
 */
package resto.api.v1.document.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.db.Guid;
import resto.utils.DateUtils;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class OutgoingInvoiceDto {
    /**
     * Has no getter, so it leaves the object only through the XML output; linkedIncomingInvoiceId
     * is the same.
     */
    @XmlElement
    private java.util.UUID id;

    @XmlElement
    private String documentNumber = "";

    @XmlElement
    private Date dateIncoming;

    /**
     * Never set by the entity constructor, so it is false there; it only gets another value when
     * read from XML.
     */
    @XmlElement
    private boolean useDefaultDocumentTime;

    @XmlElement
    private Date dueDate;

    @XmlElement
    private DocumentStatus status;

    @XmlElement
    private String accountToCode;

    @XmlElement
    private String revenueAccountCode;

    @XmlElement
    private java.util.UUID accountToId;

    @XmlElement
    private java.util.UUID revenueAccountId;

    @XmlElement
    private java.util.UUID defaultStoreId;

    @XmlElement
    private String defaultStoreCode;

    @XmlElement
    private java.util.UUID counteragentId;

    @XmlElement
    private String counteragentCode;

    @XmlElement
    private java.util.UUID conceptionId;

    @XmlElement
    private String conceptionCode;

    @XmlElement
    private String comment;

    @XmlElement
    private java.util.UUID linkedIncomingInvoiceId;

    /**
     * Initialized to an empty list so that a header read from XML without items still has a list
     * to iterate. The entity constructor and setItems replace it with the caller's list reference.
     */
    @XmlElementWrapper(name = "items", required = true)
    @XmlElement(name = "item")
    private List<OutgoingInvoiceItemDto> items = new ArrayList<OutgoingInvoiceItemDto>();

    public OutgoingInvoiceDto() {
    }

    /**
     * The invoice must have both an account and a revenue account, because accountTo and
     * revenueAccount are dereferenced without checks. The default store, supplier and conception
     * may be null, and then the ternaries leave their code fields null.
     */
    public OutgoingInvoiceDto(@NotNull OutgoingInvoice invoice, @Nullable IncomingInvoice linked, List<OutgoingInvoiceItemDto> items) {
        this.id = Guid.toUuidNullable(invoice);
        this.documentNumber = invoice.getDocumentNumber();
        this.dateIncoming = DateUtils.copyDate(invoice.getDateIncoming());
        this.dueDate = DateUtils.copyDate(invoice.getDueDate());
        this.status = invoice.getStatus();
        this.accountToCode = invoice.getAccountTo().getCode();
        this.revenueAccountCode = invoice.getRevenueAccount().getCode();
        this.accountToId = Guid.toUuidNullable(invoice.getAccountTo());
        this.revenueAccountId = Guid.toUuidNullable(invoice.getRevenueAccount());
        this.defaultStoreId = Guid.toUuidNullable(invoice.getDefaultStore());
        this.defaultStoreCode = invoice.getDefaultStore() == null ? null : invoice.getDefaultStore().getCode();
        // The counteragent fields are taken from the invoice's supplier.
        this.counteragentId = Guid.toUuidNullable(invoice.getSupplier());
        this.counteragentCode = invoice.getSupplier() == null ? null : invoice.getSupplier().getCode();
        this.conceptionId = Guid.toUuidNullable(invoice.getConception());
        this.conceptionCode = invoice.getConception() == null ? null : invoice.getConception().getCode();
        this.comment = invoice.getComment();
        // linked is @Nullable, and only its UUID is read from it.
        this.linkedIncomingInvoiceId = Guid.toUuidNullable(linked);
        this.items = items;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

    public boolean isUseDefaultDocumentTime() {
        return useDefaultDocumentTime;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public String getAccountToCode() {
        return accountToCode;
    }

    public String getRevenueAccountCode() {
        return revenueAccountCode;
    }

    public java.util.UUID getAccountToId() {
        return accountToId;
    }

    public java.util.UUID getRevenueAccountId() {
        return revenueAccountId;
    }

    public java.util.UUID getDefaultStoreId() {
        return defaultStoreId;
    }

    public String getDefaultStoreCode() {
        return defaultStoreCode;
    }

    public java.util.UUID getCounteragentId() {
        return counteragentId;
    }

    public String getCounteragentCode() {
        return counteragentCode;
    }

    public java.util.UUID getConceptionId() {
        return conceptionId;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public String getComment() {
        return comment;
    }

    public List<OutgoingInvoiceItemDto> getItems() {
        return items;
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list show up in this
     * document.
     */
    public void setItems(List<OutgoingInvoiceItemDto> items) {
        this.items = items;
    }
}
