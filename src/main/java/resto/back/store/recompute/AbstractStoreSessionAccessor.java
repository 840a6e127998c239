/*
 * Base for store session accessors: subclasses only supply where the current StoreSession is kept,
 * through getSession and setSession. The expected order is beginUpdate to create a fresh session,
 * endUpdate or flushChanges to push changes through it, then close to drop it. get and
 * flushChanges demand an open session, and isOpened must run inside a RestoExecutor context.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Основа для реализации {@link StoreSessionAccessor}
 */
public abstract class AbstractStoreSessionAccessor implements StoreSessionAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    protected abstract StoreSession getSession();

    protected abstract void setSession(@Nullable StoreSession session);

    @Override
    @NotNull
    public StoreSession get() {
        StoreSession session = getSession();
        if (session == null) {
            // Any caller that reaches get without an open session fails here.
            throw Exceptions.illegalState("Store session required to add/remove store transactions");
        }
        return session;
    }

    @Override
    public void beginUpdate() {
        // Nested beginUpdate calls are rejected instead of replacing the open session.
        if (isOpened()) {
            throw Exceptions.illegalState("Session is already opened");
        }
        setSession(new StoreSession());
    }

    @Override
    public boolean isOpened() {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // The context check runs on every isOpened call, so beginUpdate and close also require
        // that context.
        executor.assertInsideContext();
        return getSession() != null;
    }

    @Override
    public void endUpdate() {
        // Flushing leaves the session in place; close is still needed to clear it.
        flushChanges();
    }

    @Override
    public void close() {
        // close never throws: a failed context check or setSession error is only logged, and the
        // session may then stay set.
        try {
            if (isOpened()) {
                setSession(null);
            }
        } catch (Exception e) {
            LOG.warn.format(e,  "Cannot close store session");
        }
    }

    @Override
    public void flushChanges() {
        get().flushChanges();
    }

}
