/*
 * Holds the header for incoming invoices, identified by supplier and store on top of the date and
 * session id passed to DocumentHeader. The conception is always null, so it never tells two of
 * these headers apart.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.db.Guid;
import resto.front.User;

public class IncomingInvoiceHeader extends DocumentHeader {

    private final @NotNull User supplier;
    private final @NotNull Store store;

    public IncomingInvoiceHeader(ZonedDateTime dateTimeIncoming, Guid sessionId, @NotNull User supplier, @NotNull Store store) {
        // This constructor has no conception parameter and passes null to the base class.
        super(dateTimeIncoming, null, sessionId);
        this.supplier = supplier;
        this.store = store;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    @Override
    protected @NotNull List<Object> getHashKeys() {
        // The keys are supplier then store, the same two fields specificEquals compares.
        // Arrays.asList returns a fixed-size list, so callers cannot append to it.
        return Arrays.asList(supplier, store);
    }

    @Override
    protected boolean specificEquals(Object o) {
        if (!(o instanceof IncomingInvoiceHeader))
            return false;

        IncomingInvoiceHeader header = (IncomingInvoiceHeader) o;

        // Both supplier and store must match; a header for the same store but a different supplier
        // is a different header.
        return Objects.equal(getSupplier(), header.getSupplier()) &&
                Objects.equal(getStore(), header.getStore());
    }
}
