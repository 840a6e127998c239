/*
 * Holds the few fields of an invoice document that the invoice index stores: id, incoming date,
 * type and number. Equality and hashing use only the document id. Two values for the same document
 * are therefore equal even when their number or date differ.
 */
package resto.back.documents.repository.invoice;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * All four fields must be non-null, as the constructor annotations require.
 */
public class InvoiceRepositoryValue {
    @NotNull
    private final Guid documentId;
    @NotNull
    private DocumentType documentType;
    @NotNull
    private Date dateIncoming;
    @NotNull
    private String documentNumber;

    public InvoiceRepositoryValue(
            @NotNull Guid id,
            @NotNull Date dateIncoming,
            @NotNull DocumentType documentType,
            @NotNull String documentNumber) {
        this.documentId = id;
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        this.documentType = documentType;
        this.documentNumber = documentNumber;
    }

    @NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @NotNull
    public Date getDateIncoming() {
        // The stored Date is returned as is, so a caller that changes it changes this value too.
        return dateIncoming;
    }

    @NotNull
    public DocumentType getDocumentType() {
        return documentType;
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvoiceRepositoryValue that = (InvoiceRepositoryValue) o;

        // Type, date and number are left out of the comparison. This matches hashCode, which also
        // uses only documentId.
        if (!documentId.equals(that.documentId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return documentId.hashCode();
    }

    @Override
    public String toString() {
        return "InvoiceRepositoryValue{" +
                "documentId=" + documentId +
                ", documentType=" + documentType +
                ", dateIncoming=" + dateIncoming +
                ", documentNumber='" + documentNumber + '\'' +
                '}';
    }
}
