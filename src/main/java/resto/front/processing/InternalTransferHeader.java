/*
 * Defines the key that groups sale events into internal transfer documents: a DocumentHeader plus
 * a source and a destination store. InternalTransferProcessor builds one from each event, and the
 * second constructor builds one from an existing InternalTransfer, so both can be compared on the
 * same fields.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InternalTransfer;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class InternalTransferHeader extends DocumentHeader {
    private final Store storeFrom;
    private final Store storeTo;

    protected InternalTransferHeader(ZonedDateTime dateIncoming, Conception conception, Store storeFrom, Store storeTo, Guid sessionId) {
        super(dateIncoming, conception, sessionId);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
    }

    public InternalTransferHeader(@NotNull InternalTransfer doc) {
        // The document's own session id is carried over, so a header built from a saved document
        // has the same superclass fields as one built from an event.
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStoreFrom(), doc.getStoreTo(), doc.getSessionId());
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    public Store getStoreTo() {
        return storeTo;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Lists the same two stores that specificEquals compares, keeping hash keys consistent
        // with equality.
        return Arrays.<Object>asList(getStoreFrom(), getStoreTo());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Guava's Objects.equal treats two null stores as equal, so headers with no stores on
        // either side still match.
        return obj instanceof InternalTransferHeader &&
                Objects.equal(getStoreFrom(), ((InternalTransferHeader) obj).getStoreFrom()) &&
                Objects.equal(getStoreTo(), ((InternalTransferHeader) obj).getStoreTo());
    }
}
