/*
 * Grouping key for sales documents. It extends the common header (incoming date, conception,
 * session) with the store, the revenue account and the destination account, so sales that differ
 * in any of these go into different documents. getHashKeys and specificEquals add these three
 * fields to the base header's hashing and equality.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.AbstractSalesDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Ключ группировки для {@link AbstractSalesDocument}: помимо общих атрибутов заголовка
 * учитывает склад и счета документа
 */
public class BaseSalesDocumentHeader extends DocumentHeader {
    /**
     * Основной склад закладываемый в распределяемый документ
     */
    private final Store store;

    /**
     * Основной счет закладываемый в распределяемый документ
     */
    private final Account account;

    /**
     * Счет назначения, закладываемый в распределяемый документ
     */
    private final Account accountTo;

    /**
     * Store and accounts may be null; two nulls compare equal in specificEquals.
     */
    protected BaseSalesDocumentHeader(
            @NotNull ZonedDateTime dateIncoming,
            Store store,
            Account account,
            Account accountTo,
            @Nullable Conception conception,
            Guid sessionId) {
        super(dateIncoming, conception, sessionId);
        this.store = store;
        this.account = account;
        this.accountTo = accountTo;
    }

    /**
     * Rebuilds the key from an existing document's date, store, accounts, conception and session,
     * so the document's key equals one built from the same values.
     */
    public BaseSalesDocumentHeader(@NotNull AbstractSalesDocument<?, ?> doc) {
        this(doc.getDateTimeIncoming(), doc.getDefaultStore(), doc.getRevenueAccount(),
            doc.getAccountTo(), doc.getConception(), doc.getSessionId());
    }

    public Store getStore() {
        return store;
    }

    public Account getAccount() {
        return account;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // Must list the same fields that specificEquals compares, or equal headers could hash
        // differently.
        return Arrays.asList(getStore(), getAccount(), getAccountTo());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        return obj instanceof BaseSalesDocumentHeader
                && Objects.equal(getStore(), ((BaseSalesDocumentHeader) obj).getStore())
                && Objects.equal(getAccount(), ((BaseSalesDocumentHeader) obj).getAccount())
                && Objects.equal(getAccountTo(), ((BaseSalesDocumentHeader) obj).getAccountTo());
    }
}
