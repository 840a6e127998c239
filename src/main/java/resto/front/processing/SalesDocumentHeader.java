/*
 * Grouping key for sales documents: events go into one document when their store, revenue account,
 * target account and effective banquet flag all match. The banquet flag only splits documents
 * while the RestoProperties setting for separate banquet documents is on. A header can be built
 * from event values or from a saved SalesDocument.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.Guid;

public class SalesDocumentHeader extends BaseSalesDocumentHeader {
    private final boolean banquet;

    public SalesDocumentHeader(@NotNull ZonedDateTime dateIncoming, Store store, Account account, Account accountTo, @Nullable Conception conception, Guid sessionId, boolean banquet) {
        super(dateIncoming, store, account, accountTo, conception, sessionId);
        this.banquet = banquet;
    }

    public SalesDocumentHeader(@NotNull SalesDocument doc) {
        this(doc.getDateTimeIncoming(), doc.getDefaultStore(), doc.getRevenueAccount(), doc.getAccountTo(), doc.getConception(), doc.getSessionId(), doc.isBanquet());
    }

    public boolean isBanquet() {
        // The setting is read from the service locator on every call, and hashing and equality
        // both go through this method rather than the field. With the setting off, banquet and
        // non-banquet headers hash and compare alike, so their events merge into one document.
        return RestoServiceLocator.get(RestoProperties.class).isGenerateSeparateSalesDocumentsForBanquets() && banquet;
    }

    @Override
    protected @NotNull List<Object> getHashKeys() {
        // The four keys match the four fields that specificEquals compares, which keeps hashing
        // consistent with equality.
        return Arrays.<Object>asList(getStore(), getAccount(), getAccountTo(), isBanquet());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        return obj instanceof SalesDocumentHeader &&
                Objects.equal(getStore(), ((SalesDocumentHeader) obj).getStore()) &&
                Objects.equal(getAccount(), ((SalesDocumentHeader) obj).getAccount()) &&
                Objects.equal(getAccountTo(), ((SalesDocumentHeader) obj).getAccountTo()) &&
                Objects.equal(isBanquet(), ((SalesDocumentHeader) obj).isBanquet());
    }
}
