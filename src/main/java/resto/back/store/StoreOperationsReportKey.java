/*
 * Key by which rows of the store operations report are merged: direction (incoming or outgoing),
 * date, transaction type and document. Rows with equal keys are aggregated into one.
 */
package resto.back.store;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.db.Guid;

/**
 * The key is mutable and its setters change its hash, so it must not be changed while it sits in a
 * hash map or set.
 */
public class StoreOperationsReportKey {

    /**
     * Defaults to false, so a key never given a direction counts as outgoing.
     */
    private boolean incoming;
    @Nullable
    private Date date;
    @Nullable
    private TransactionType type;
    @Nullable
    private Guid documentId;
    @Nullable
    private String documentNum;

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    public void setType(@Nullable TransactionType type) {
        this.type = type;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        this.documentId = documentId;
    }

    public void setDocumentNum(@Nullable String documentNum) {
        this.documentNum = documentNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof StoreOperationsReportKey))
            return false;
        StoreOperationsReportKey that = (StoreOperationsReportKey) o;
        // Null fields match null fields; type is compared by reference, so keys match only when
        // they hold the same TransactionType instance.
        return incoming == that.incoming && Objects.equals(date, that.date) && type == that.type
                && Objects.equals(documentId, that.documentId) && Objects.equals(documentNum, that.documentNum);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal keys land in the same bucket.
        return Objects.hash(incoming, date, type, documentId, documentNum);
    }
}
