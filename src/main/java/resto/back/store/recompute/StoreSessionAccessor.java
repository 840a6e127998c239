/*
 * Access to the store session of the current work: beginUpdate opens it, endUpdate or
 * flushChanges push the collected balance changes through it, close drops it.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

public interface StoreSessionAccessor extends AutoCloseable {

    /** The open session; fails when none is open. */
    @NotNull
    StoreSession get();

    void beginUpdate();

    boolean isOpened();

    void endUpdate();

    void flushChanges();

    /** Drops the session, if any; never throws. */
    @Override
    void close();
}
