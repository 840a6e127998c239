/*
 * Holds a returned invoice as a root document element whose lines sit under items/item. Unlike the
 * outgoing invoice, it has no entity constructor: it is a plain bean filled either by JAXB from
 * XML or by a caller through the setters. Each header reference is carried as a UUID plus a code,
 * and the related incoming invoice is identified only by its number and date.
 */
package resto.api.v1.document.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import resto.back.documents.DocumentStatus;
import resto.utils.DateUtils;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class ReturnedInvoiceDto {
    /**
     * Initialized non-null, so a document built without a number still marshals a documentNumber
     * element.
     */
    @XmlElement
    private String documentNumber = "";

    @XmlElement
    private Date dateIncoming;

    /**
     * Primitive flags default to false when neither XML nor a setter provides them; the same holds
     * for storeCostAffected.
     */
    @XmlElement
    private boolean useDefaultDocumentTime;

    @XmlElement
    private DocumentStatus status;

    /**
     * The related incoming invoice is referenced by number and date only; there is no UUID field
     * for it.
     */
    @XmlElement
    private String incomingInvoiceNumber;

    @XmlElement
    private Date incomingInvoiceDate;

    @XmlElement
    private boolean storeCostAffected;

    @XmlElement
    private String accountToCode;

    /**
     * The account, default store, counteragent and conception each have separate id and code
     * fields. Nothing here keeps a pair consistent, so setting one leaves the other unchanged.
     */
    @XmlElement
    private java.util.UUID accountToId;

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

    /**
     * The wrapper is marked required, and the list starts empty, so getItems on a fresh instance
     * returns an empty list.
     */
    @XmlElementWrapper(name = "items", required = true)
    @XmlElement(name = "item")
    private List<ReturnedInvoiceItemDto> items = new ArrayList<ReturnedInvoiceItemDto>();

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

    /**
     * Both date setters pass the value through DateUtils.copyDate instead of assigning it
     * directly, while the getters return the stored field as is.
     */
    public void setDateIncoming(Date dateIncoming) {
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
    }

    public boolean isUseDefaultDocumentTime() {
        return useDefaultDocumentTime;
    }

    public void setUseDefaultDocumentTime(boolean useDefaultDocumentTime) {
        this.useDefaultDocumentTime = useDefaultDocumentTime;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentStatus status) {
        this.status = status;
    }

    public String getIncomingInvoiceNumber() {
        return incomingInvoiceNumber;
    }

    public void setIncomingInvoiceNumber(String incomingInvoiceNumber) {
        this.incomingInvoiceNumber = incomingInvoiceNumber;
    }

    public Date getIncomingInvoiceDate() {
        return incomingInvoiceDate;
    }

    public void setIncomingInvoiceDate(Date incomingInvoiceDate) {
        this.incomingInvoiceDate = DateUtils.copyDate(incomingInvoiceDate);
    }

    public boolean isStoreCostAffected() {
        return storeCostAffected;
    }

    public void setStoreCostAffected(boolean storeCostAffected) {
        this.storeCostAffected = storeCostAffected;
    }

    public String getAccountToCode() {
        return accountToCode;
    }

    public void setAccountToCode(String accountToCode) {
        this.accountToCode = accountToCode;
    }

    public UUID getAccountToId() {
        return accountToId;
    }

    public void setAccountToId(UUID accountToId) {
        this.accountToId = accountToId;
    }

    public UUID getDefaultStoreId() {
        return defaultStoreId;
    }

    public void setDefaultStoreId(UUID defaultStoreId) {
        this.defaultStoreId = defaultStoreId;
    }

    public String getDefaultStoreCode() {
        return defaultStoreCode;
    }

    public void setDefaultStoreCode(String defaultStoreCode) {
        this.defaultStoreCode = defaultStoreCode;
    }

    public UUID getCounteragentId() {
        return counteragentId;
    }

    public void setCounteragentId(UUID counteragentId) {
        this.counteragentId = counteragentId;
    }

    public String getCounteragentCode() {
        return counteragentCode;
    }

    public void setCounteragentCode(String counteragentCode) {
        this.counteragentCode = counteragentCode;
    }

    public UUID getConceptionId() {
        return conceptionId;
    }

    public void setConceptionId(UUID conceptionId) {
        this.conceptionId = conceptionId;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public void setConceptionCode(String conceptionCode) {
        this.conceptionCode = conceptionCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<ReturnedInvoiceItemDto> getItems() {
        return items;
    }

    /**
     * Stores the caller's list reference, so items added to that list afterwards appear in the
     * document.
     */
    public void setItems(List<ReturnedInvoiceItemDto> items) {
        this.items = items;
    }
}
