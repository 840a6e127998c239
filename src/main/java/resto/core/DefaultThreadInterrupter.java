/*
 * Tracks, per thread id, whether a thread may be interrupted and which request it serves, and
 * interrupts it only when allowed. Registrations live in a ConcurrentHashMap: setInterruptable
 * replaces the whole entry, unsetInterruptable removes it, and isSubmitted reports whether one
 * exists. interrupt checks the registration first and then sets the thread's standard interrupt
 * flag, which the running code can observe through assertInterrupted.
 */
package resto.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class DefaultThreadInterrupter implements ThreadInterrupter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static class ThreadInfo {
        private boolean interruptable;
        private @Nullable
        String requestId;

        ThreadInfo(boolean interruptable, @Nullable String requestId) {
            this.interruptable = interruptable;
            this.requestId = requestId;
        }

        boolean isInterruptable() {
            return interruptable;
        }

        public void setInterruptable(boolean interruptable) {
            this.interruptable = interruptable;
        }

        @Nullable
        public String getRequestId() {
            return requestId;
        }
    }


    private final @NotNull
    Map<Long, ThreadInfo> threadInfoById = new ConcurrentHashMap<>();


    @Override
    public void setInterruptable(@NotNull Thread thread, String requestId, boolean isInterruptable) {
        // A new entry always replaces the old one, so both the flag and the request id are
        // overwritten.
        threadInfoById.put(thread.getId(), new ThreadInfo(isInterruptable, requestId));
    }

    @Override
    public void unsetInterruptable(@NotNull Thread thread) {
        threadInfoById.remove(thread.getId());
    }

    @Override
    public boolean isSubmitted(@NotNull Thread thread) {
        return threadInfoById.containsKey(thread.getId());
    }

    @Override
    public boolean isInterruptable(@NotNull Thread thread) {
        ThreadInfo info = threadInfoById.get(thread.getId());
        // An unregistered thread counts as not interruptable.
        return info != null && info.isInterruptable();
    }

    /**
     * Throws an error if the thread is marked as interrupted.
     */
    @Override
    public void assertInterrupted(@NotNull Thread thread) {
        // isInterrupted reads the flag without clearing it, so repeated checks keep throwing until
        // something clears it.
        if (thread.isInterrupted()) {
            throw new InterruptedServiceCallException(false, thread, null, RestoServerErrors.Service_call_has_been_interrupted, "");
        }
    }

    @Override
    public void interrupt(@NotNull Thread thread) throws IllegalThreadStateException {
        // Both an unregistered thread and one registered with false end up here.
        if (!isInterruptable(thread)) {
            throw new IllegalThreadStateException(String.format("%s can't be interrupted", thread));
        }

        // A flag that is already set is left as it is and only logged.
        if (thread.isInterrupted()) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("%s is already interrupted", thread));
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Interrupting %s from %s", thread, Thread.currentThread()));
            thread.interrupt();
        }
    }

    @Override
    public @Nullable String getRequestId(@NotNull Thread thread) {
        ThreadInfo info = threadInfoById.get(thread.getId());
        return info == null ? null : info.getRequestId();
    }
}
