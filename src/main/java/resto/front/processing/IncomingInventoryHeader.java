/*
 * Holds the header that groups incoming inventory documents, made either from raw values or from
 * an existing IncomingInventory. The date, conception and session id go to DocumentHeader, and
 * this class adds only the store. getHashKeys and specificEquals both rely on that same store, so
 * headers that compare equal also produce the same hash keys.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInventory;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class IncomingInventoryHeader extends DocumentHeader {

    private final Store store;

    protected IncomingInventoryHeader(ZonedDateTime dateTimeIncoming, Conception conception, Store store, Guid sessionId) {
        super(dateTimeIncoming, conception, sessionId);
        this.store = store;
    }

    /**
     * Reads the date, conception, store and session id straight from the document, so doc must not
     * be null.
     */
    public IncomingInventoryHeader(@NotNull IncomingInventory doc) {
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStore(), doc.getSessionId());
    }

    public Store getStore() {
        return store;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // The store is the only key added here; if specificEquals starts comparing another field,
        // add it here as well.
        return Lists.newArrayList(getStore());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Objects.equal counts two null stores as equal.
        return obj instanceof IncomingInventoryHeader &&
                Objects.equal(getStore(), ((IncomingInventoryHeader)obj).getStore());
    }
}
