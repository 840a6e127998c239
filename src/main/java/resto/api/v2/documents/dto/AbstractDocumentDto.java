/*
 * Carries the header fields every API document shares: id, incoming date, number, status,
 * conception and comment. Subclasses call the converting constructor first, which copies these
 * fields from a back-end AbstractDocument. It turns ids into UUIDs, the incoming date into a
 * LocalDateTime and the status into a DocumentStatusDto. The no-arg constructor lets a
 * deserializer build an empty instance and fill it through fields or setters.
 */
package resto.api.v2.documents.dto;

import java.time.LocalDateTime;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.utils.DateUtils;

public abstract class AbstractDocumentDto {
    @Nullable
    private UUID id;
    @NotNull
    private LocalDateTime dateIncoming;
    @Nullable
    private String documentNumber;
    @NotNull
    private DocumentStatusDto status;
    @Nullable
    private UUID conceptionId;
    @Nullable
    private String comment;

    protected AbstractDocumentDto() {
    }

    protected AbstractDocumentDto(AbstractDocument<?> document) {
        this.id =  document.getId().toUUID();
        this.dateIncoming = DateUtils.toLocalDateTime(document.getDateIncoming());
        this.documentNumber = document.getDocumentNumber();
        // DocumentStatusDto.of throws EnumNotImplementedException for a status it does not map, so
        // the whole conversion fails in that case.
        this.status = DocumentStatusDto.of(document.getStatus());
        // A document without a conception gives a null conceptionId instead of dereferencing null.
        this.conceptionId = document.getConception() == null
                ? null
                : document.getConception().getId().toUUID();
        this.comment = document.getComment();
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    @NotNull
    public LocalDateTime getDateIncoming() {
        return dateIncoming;
    }

    public void setDateIncoming(@NotNull LocalDateTime dateIncoming) {
        this.dateIncoming = dateIncoming;
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
        this.documentNumber = documentNumber;
    }

    @NotNull
    public DocumentStatusDto getStatus() {
        return status;
    }

    public void setStatus(@NotNull DocumentStatusDto status) {
        this.status = status;
    }

    @Nullable
    public UUID getConceptionId() {
        return conceptionId;
    }

    public void setConceptionId(@Nullable UUID conceptionId) {
        this.conceptionId = conceptionId;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }
}
