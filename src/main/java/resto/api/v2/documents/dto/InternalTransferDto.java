/*
 * Represents an internal transfer between two stores for the API. The superclass copies the common
 * header, and this class adds source and destination store ids. JSON binds to fields only, and
 * NON_NULL drops null fields from output.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InternalTransfer;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InternalTransferDto extends AbstractDocumentDto {

    @NotNull
    private UUID storeFromId;
    @NotNull
    private UUID storeToId;
    /**
     * Starts as an empty list, so an instance is never serialized with a null item list. The
     * converting constructor does not fill it, so lines come only from setItems.
     */
    @NotNull
    private List<InternalTransferItemDto> items = Collections.emptyList();

    protected InternalTransferDto() {
    }

    /**
     * Both stores must be set on the document, because getId() is called on each without a null
     * check.
     */
    public InternalTransferDto(InternalTransfer document) {
        super(document);
        this.storeFromId = document.getStoreFrom().getId().toUUID();
        this.storeToId = document.getStoreTo().getId().toUUID();
    }

    @NotNull
    public UUID getStoreFromId() {
        return storeFromId;
    }

    public void setStoreFromId(@NotNull UUID storeFromId) {
        this.storeFromId = storeFromId;
    }

    @NotNull
    public UUID getStoreToId() {
        return storeToId;
    }

    public void setStoreToId(@NotNull UUID storeToId) {
        this.storeToId = storeToId;
    }

    @NotNull
    public List<InternalTransferItemDto> getItems() {
        return items;
    }

    public void setItems(@NotNull List<InternalTransferItemDto> items) {
        this.items = items;
    }
}
