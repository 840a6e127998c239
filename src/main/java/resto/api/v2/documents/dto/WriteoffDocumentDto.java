/*
 * Carries a write-off document's source store, target account and optional links to an external
 * outgoing invoice and production document. These sit on top of the common fields that
 * AbstractDocumentDto takes from the document. The constructor fills only this header; the items
 * list starts empty and is set separately through setItems. Jackson works on the fields directly,
 * and the NON_NULL rule drops null values, such as absent external links, from the output.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.WriteoffDocument;

/**
 * DTO for a write-off document
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WriteoffDocumentDto extends AbstractDocumentDto {
    private @NotNull UUID storeId;
    private @NotNull UUID accountId;
    private @Nullable UUID externalOutgoingInvoiceId;
    private @Nullable UUID externalProductionDocumentId;
    /**
     * Starts as an immutable empty list so the field is never null before setItems; adding to it
     * in place throws UnsupportedOperationException.
     */
    private @NotNull List<WriteoffDocumentItemDto> items = Collections.emptyList();

    protected WriteoffDocumentDto() {
    }

    public WriteoffDocumentDto(WriteoffDocument document) {
        super(document);
        // storeId is the store the document writes off from and accountId the account it writes
        // to, as returned by getStoreFrom and getAccountTo.
        this.storeId = document.getStoreFrom().getId().toUUID();
        this.accountId = document.getAccountTo().getId().toUUID();
        // A missing external id becomes null rather than failing on toUUID, and under NON_NULL the
        // property is then left out of the JSON.
        this.externalOutgoingInvoiceId = document.getExternalOutgoingInvoiceId() == null ? null : document.getExternalOutgoingInvoiceId().toUUID();
        this.externalProductionDocumentId = document.getExternalProductionDocumentId() == null ? null : document.getExternalProductionDocumentId().toUUID();
    }

    public @NotNull UUID getStoreId() {
        return storeId;
    }

    public void setStoreId(@NotNull UUID storeId) {
        this.storeId = storeId;
    }

    public @NotNull UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(@NotNull UUID accountId) {
        this.accountId = accountId;
    }

    public @Nullable UUID getExternalOutgoingInvoiceId() {
        return externalOutgoingInvoiceId;
    }

    public void setExternalOutgoingInvoiceId(@Nullable UUID externalOutgoingInvoiceId) {
        this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
    }

    public @Nullable UUID getExternalProductionDocumentId() {
        return externalProductionDocumentId;
    }

    public void setExternalProductionDocumentId(@Nullable UUID externalProductionDocumentId) {
        this.externalProductionDocumentId = externalProductionDocumentId;
    }

    public @NotNull List<WriteoffDocumentItemDto> getItems() {
        return items;
    }

    public void setItems(@NotNull List<WriteoffDocumentItemDto> items) {
        this.items = items;
    }

}
