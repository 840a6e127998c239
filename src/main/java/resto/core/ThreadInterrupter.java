/*
 * Lets long service calls be interrupted: threads register whether they may be interrupted and
 * for which request, interrupt() sets the flag of an interruptable thread, and the running code
 * checks the flag with assertInterrupted().
 */
package resto.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ThreadInterrupter {

    void setInterruptable(@NotNull Thread thread, String requestId, boolean isInterruptable);

    void unsetInterruptable(@NotNull Thread thread);

    /**
     * Whether the thread is registered at all.
     */
    boolean isSubmitted(@NotNull Thread thread);

    boolean isInterruptable(@NotNull Thread thread);

    /**
     * Throws when the thread has been interrupted.
     */
    void assertInterrupted(@NotNull Thread thread);

    void interrupt(@NotNull Thread thread) throws IllegalThreadStateException;

    @Nullable
    String getRequestId(@NotNull Thread thread);
}
