/*
 * Declares how work runs inside an execution context: deferred with execLater, or synchronous with
 * execNow, which returns a Callable's result. Both take optional readonly and
 * immediate-write-transaction flags. Queries and assertions report whether the current thread is
 * in a normal or readonly context, and execUnsafe and shutdown complete the contract.
 */
package resto.core;

import java.util.concurrent.Callable;

public interface RestoExecutor {
    void execLater(Runnable command);
    void execLater(Runnable command, boolean readonly);

    <T> T execNow(Callable<T> callable);
    <T> T execNow(Callable<T> callable, boolean readonly);
    <T> T execNow(Callable<T> callable, boolean readonly, boolean openWriteTransactionImmediately);

    void execNow(Runnable command);
    void execNow(Runnable command, boolean readonly);
    void execNow(Runnable command, boolean readonly, boolean openWriteTransactionImmediately);

    boolean isInsideContext();
    boolean isInsideReadonlyContext();

    void assertInsideContext() throws IllegalStateException;
    void assertNotInsideContext() throws IllegalStateException;

    void assertInsideContextOrReadonlyContext() throws IllegalStateException;
    void assertNotInsideContextAndReadonlyContext() throws IllegalStateException;

    <T> T execUnsafe(Callable<T> callable);
    void execUnsafe(Runnable command);

    void shutdown();
}
