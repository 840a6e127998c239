/*
 * Describes a write-off document whose items are written off through assembly charts. It exposes
 * what write-off processing and validation read: items, accounts, stores, transaction type and the
 * corrected flag.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.caller.OperationInfo;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

public interface AssemblyWriteoffDocument<T extends AssemblyWriteoffItem> {
    public Guid getId();

    public Guid getSessionId();

    /**
     * When true, items are processed by CorrectedWriteoffEventProcessor instead of by assembly
     * chart processing.
     */
    public boolean isCorrected();

    public void setCorrected(boolean corrected);

    public List<T> getItems();

    public String getDocumentNumber();

    public TransactionType getWriteoffTransactionType();

    public Date getDateIncoming();

    public Account getAccountTo();

    public Store getStoreFromForItem(T item);

    @Nullable User getCounteragentTo();

    Conception getConception();

    @Nullable OperationInfo getCreatedInfo();
    @Nullable OperationInfo getModifiedInfo();
}
