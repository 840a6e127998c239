/*
 * Mirrors the back-end DocumentStatus for the API. Each constant stores its back-end counterpart
 * for getDocumentStatus, and of maps the other way.
 */
package resto.api.v2.documents.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Статус документа
 */
public enum DocumentStatusDto {
    NEW(DocumentStatus.NEW),
    PROCESSED(DocumentStatus.PROCESSED),
    DELETED(DocumentStatus.DELETED);

    @NotNull
    private final DocumentStatus status;

    DocumentStatusDto(@NotNull DocumentStatus status) {
        this.status = status;
    }

    public DocumentStatus getDocumentStatus() {
        return status;
    }

    /**
     * A null status throws NullPointerException at the switch. Any back-end constant without a
     * case here raises EnumNotImplementedException, so a new status needs a case.
     */
    public static DocumentStatusDto of(DocumentStatus status) {
        switch (status) {
            case NEW:
                return NEW;
            case PROCESSED:
                return PROCESSED;
            case DELETED:
                return DELETED;
            default:
                throw new EnumNotImplementedException(status);
        }
    }
}
