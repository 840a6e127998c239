/*
 * Carries an incoming inventory document across the v1 API as XML, under the root element
 * document, or as JSON. The domain-object constructor flattens an IncomingInventory into plain
 * values. Referenced accounts, the store and the conception each become both a UUID and a code,
 * and every line item is converted by IncomingInventoryItemDto. The no-argument constructor and
 * the setters serve the other direction, where a binder or a caller fills the fields. XML binding
 * reads only the annotated fields, and Jackson is likewise told to use fields, never getters or
 * setters.
 */
package resto.api.v1.document.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInventory;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Because both binders work on fields, logic in setters such as setDateIncoming does not run when
 * a document is deserialized, and an absent element leaves the field default below in place.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        fieldVisibility = Visibility.ANY)
public class IncomingInventoryDto {

    /**
     * Defaults to an empty string rather than null, so a document bound without this element still
     * holds a non-null number.
     */
    @XmlElement
    private String documentNumber = "";
    @XmlElement
    private Date dateIncoming;
    /**
     * The domain constructor never sets this, so it stays false there; only the setter or
     * deserialization changes it.
     */
    @XmlElement
    private boolean useDefaultDocumentTime;
    @XmlElement
    private DocumentStatus status;
    @XmlElement
    private String accountSurplusCode;
    @XmlElement
    private String accountShortageCode;
    @XmlElement
    private UUID accountSurplusId;
    @XmlElement
    private UUID accountShortageId;
    @XmlElement
    private UUID storeId;
    @XmlElement
    private String storeCode;
    @XmlElement
    private UUID conceptionId;
    @XmlElement
    private String conceptionCode;
    @XmlElement
    private String comment;
    /**
     * Starts as an empty list, so it is not null unless setItems is given null; required=true
     * marks the items wrapper as mandatory in the XML binding.
     */
    @XmlElementWrapper(name = "items", required = true)
    @XmlElement(name = "item")
    private List<IncomingInventoryItemDto> items = new ArrayList<>();

    /**
     * Kept for the binders, which need a no-argument constructor; all fields keep their declared
     * defaults.
     */
    @SuppressWarnings("unused")
    protected IncomingInventoryDto() {
    }

    public IncomingInventoryDto(@NotNull IncomingInventory inventory) {
        this.documentNumber = inventory.getDocumentNumber();
        // The date passes through DateUtils.copyDate here and in setDateIncoming, while
        // getDateIncoming hands back the stored Date itself.
        this.dateIncoming = DateUtils.copyDate(inventory.getDateIncoming());
        this.status = inventory.getStatus();
        // Both accounts and the store are dereferenced directly for their codes, so they must be
        // non-null; only the conception is checked, and a missing conception yields an empty
        // conception code.
        this.accountSurplusCode = inventory.getAccountSurplus().getCode();
        this.accountShortageCode = inventory.getAccountShortage().getCode();
        this.accountSurplusId = Guid.toUuidNullable(inventory.getAccountSurplus());
        this.accountShortageId = Guid.toUuidNullable(inventory.getAccountShortage());
        this.storeId = Guid.toUuidNullable(inventory.getStore());
        this.storeCode = inventory.getStore().getCode();
        this.conceptionId = Guid.toUuidNullable(inventory.getConception());
        this.conceptionCode = inventory.getConception() == null ? "" : inventory.getConception().getCode();
        this.comment = inventory.getComment();
        // Builds a new list of item DTOs in the order getItems yields them; an inventory without
        // items gives an empty list.
        this.items = inventory.getItems().stream()
                .map(IncomingInventoryItemDto::new)
                .collect(Collectors.toList());
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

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

    public String getAccountSurplusCode() {
        return accountSurplusCode;
    }

    public void setAccountSurplusCode(String accountSurplusCode) {
        this.accountSurplusCode = accountSurplusCode;
    }

    public String getAccountShortageCode() {
        return accountShortageCode;
    }

    public void setAccountShortageCode(String accountShortageCode) {
        this.accountShortageCode = accountShortageCode;
    }

    public UUID getAccountSurplusId() {
        return accountSurplusId;
    }

    public UUID getAccountShortageId() {
        return accountShortageId;
    }

    public UUID getStoreId() {
        return storeId;
    }

    public void setStoreId(UUID storeId) {
        this.storeId = storeId;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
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

    public List<IncomingInventoryItemDto> getItems() {
        return items;
    }

    public void setItems(List<IncomingInventoryItemDto> items) {
        this.items = items;
    }
}
