/*
 * Holds the header for incoming returned invoices. The store, the two accounts, the conception and
 * the session id go to BaseSalesDocumentHeader, and this class adds a processing mode. Hashing and
 * equality extend the parent's through super calls, so two headers match only if the parent's
 * fields and the mode all match.
 */
package resto.front.processing;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class IncomingReturnInvoiceHeader extends BaseSalesDocumentHeader {

    /**
     * The document's revenue account is passed as the first account, the slot the other
     * constructor calls expenseAccount. Its accountTo is passed as the counteragent.
     */
    public IncomingReturnInvoiceHeader(IncomingReturnedInvoice doc) {
        super(doc.getDateTimeIncoming(), doc.getDefaultStore(),
                doc.getRevenueAccount(),
                doc.getAccountTo(),
                doc.getConception(),
                doc.getSessionId());
        // The mode is set after super returns, because the field belongs to this subclass.
        processingMode = doc.getProcessingMode();
    }

    public IncomingReturnInvoiceHeader(@NotNull ZonedDateTime dateTimeIncoming, Store defaultStore,
                                       Account expenseAccount, Account counteragent,
                                       @Nullable Conception conception,
                                       @NotNull Guid sessionId,
                                       @NotNull IncomingReturnedInvoiceProcessingMode processingMode) {
        super(dateTimeIncoming, defaultStore, expenseAccount, counteragent, conception, sessionId);
        this.processingMode = processingMode;
    }

    @NotNull
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        return processingMode;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // Copies the parent's keys into a new ArrayList, so adding the mode does not touch the
        // list the parent returned.
        List<Object> hashKeys = new ArrayList<>(super.getHashKeys());
        hashKeys.add(processingMode);
        return hashKeys;
    }

    @Override
    protected boolean specificEquals(final Object obj) {
        // The parent must also match, and the mode is compared with == on the reference.
        return obj instanceof IncomingReturnInvoiceHeader &&
                super.specificEquals(obj) &&
                processingMode == ((IncomingReturnInvoiceHeader)obj).getProcessingMode();
    }

    /**
     * Not final, but both constructors set it, so getProcessingMode returns whatever value a
     * constructor supplied.
     */
    @NotNull
    private IncomingReturnedInvoiceProcessingMode processingMode;

}
