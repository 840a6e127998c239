/*
 * Holds the key that groups write-off lines into one document: the fields of
 * ProductsWriteoffDocumentHeader plus the account that the goods are written off to. The account
 * takes part in both the hash keys and specificEquals, so two headers that differ only in target
 * account stand for different documents.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.config.Conception;
import resto.db.Guid;

public class WriteoffDocumentHeader extends ProductsWriteoffDocumentHeader {

    private final Account accountTo;

    public WriteoffDocumentHeader(
            @NotNull ZonedDateTime dateIncoming,
            @Nullable Conception conception,
            Store storeFrom,
            Account accountTo,
            @Nullable Guid sessionId) {
        super(dateIncoming, conception, storeFrom, sessionId);
        this.accountTo = accountTo;
    }

    /**
     * Rebuilds the header from a saved write-off document so that it matches a header built from
     * an incoming event.
     */
    public WriteoffDocumentHeader(@NotNull WriteoffDocument doc) {
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStoreFrom(), doc.getAccountTo(), doc.getSessionId());
    }

    public Account getAccountTo() {
        return accountTo;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // The parent's keys are copied into a new list before the account is appended, so the
        // parent's list stays as it was.
        List<Object> result = Lists.newArrayList(super.getHashKeys());
        result.add(getAccountTo());
        return result;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Objects.equal treats two null accounts as equal, and the parent comparison runs first.
        return super.specificEquals(obj) && (obj instanceof WriteoffDocumentHeader) && Objects.equal(getAccountTo(), ((WriteoffDocumentHeader) obj).getAccountTo());
    }
}
