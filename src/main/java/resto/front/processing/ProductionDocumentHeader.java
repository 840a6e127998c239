/*
 * Identifies the production document that a sale event belongs to: events whose headers compare
 * equal share one document. It adds a destination store to the write-off header's source store, so
 * two events differing only in storeTo get separate documents. Headers are built from event values
 * by the processor or rebuilt from a saved ProductionDocument.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductionDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class ProductionDocumentHeader extends ProductsWriteoffDocumentHeader {
	private final Store storeTo;

    protected ProductionDocumentHeader(ZonedDateTime dateIncoming, Conception conception, Store storeFrom, Store storeTo, Guid sessionId) {
        super(dateIncoming, conception, storeFrom, sessionId);
        this.storeTo = storeTo;
    }

	public ProductionDocumentHeader(@NotNull ProductionDocument doc) {
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStoreFrom(), doc.getStoreTo(), doc.getSessionId());
	}

    public Store getStoreTo() {
        return storeTo;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Copies the parent's key list rather than adding to it, then appends the destination
        // store, giving the keys [storeFrom, storeTo].
        List<Object> result = Lists.newArrayList(super.getHashKeys());
        result.add(getStoreTo());
        return result;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // The parent check runs first and already compares storeFrom, so this only adds the type
        // check and the storeTo comparison.
        return super.specificEquals(obj) &&
                obj instanceof ProductionDocumentHeader &&
                Objects.equal(getStoreTo(), ((ProductionDocumentHeader) obj).getStoreTo());
    }
}
