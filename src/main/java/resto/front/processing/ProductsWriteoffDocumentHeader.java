/*
 * Base grouping key for documents that write goods off a source store. It adds storeFrom to the
 * date, conception and session held by DocumentHeader and supplies the storeFrom-based hash keys
 * and equality that subclasses extend.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public abstract class ProductsWriteoffDocumentHeader extends DocumentHeader {
    private final Store storeFrom;

    protected ProductsWriteoffDocumentHeader(@NotNull ZonedDateTime dateIncoming, Conception conception, Store storeFrom, Guid sessionId) {
        super(dateIncoming, conception, sessionId);
        this.storeFrom = storeFrom;
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Only storeFrom is listed here; subclasses copy this list and add their own fields.
        return Lists.<Object>newArrayList(getStoreFrom());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Objects.equal treats two null stores as equal, so headers without a source store still
        // match each other.
        return obj instanceof ProductsWriteoffDocumentHeader &&
                Objects.equal(getStoreFrom(), ((ProductsWriteoffDocumentHeader) obj).getStoreFrom());
    }

}
