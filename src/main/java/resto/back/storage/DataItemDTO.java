/*
 * Carries a storage item back to remote callers, with the bytes as base64 text alongside the id,
 * the optional uri and the audit info. Id, uri and data are fixed by the constructor, while the
 * audit info is attached afterwards through setters, as the storage service does when converting a
 * DataItem.
 */
package resto.back.storage;

import javax.validation.constraints.NotNull;

import resto.caller.OperationInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
public class DataItemDTO {

    @NotNull
    private Guid id;

    @DefaultNull
    private String uri;

    /**
     * Base64 text of the stored bytes. For info-only loads it encodes an empty array instead of
     * the real content.
     */
    @NotNull
    private String data;

    @DefaultNull
    private OperationInfo createdInfo;

    @DefaultNull
    private OperationInfo modifiedInfo;


    protected DataItemDTO() {
    }

    public DataItemDTO(@NotNull Guid id, String uri, @NotNull String data) {
        this.id = id;
        this.uri = uri;
        this.data = data;
    }

    public @NotNull Guid getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public @NotNull String getData() {
        return data;
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createdInfo) {
        this.createdInfo = createdInfo;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }
}
