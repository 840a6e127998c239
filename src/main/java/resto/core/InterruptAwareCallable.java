/*
 * Wraps a task so that, while it runs, the current thread is registered with a ThreadInterrupter,
 * and restores the thread's previous registration afterwards. Nested wrappers on the same thread
 * combine their flags, so an inner task can only narrow interruptibility.
 */
package resto.core;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class InterruptAwareCallable<T> implements Callable<T> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private
    @NotNull
    Callable<T> task;
    private
    @NotNull
    ThreadInterrupter threadInterrupter;
    private boolean isInterruptable;

    InterruptAwareCallable(@NotNull Callable<T> task, @NotNull ThreadInterrupter threadInterrupter, boolean isInterruptable) {
        this.task = task;
        this.threadInterrupter = threadInterrupter;
        this.isInterruptable = isInterruptable;
    }

    @Override
    public T call() throws Exception {
        Thread thread = Thread.currentThread();
        String requestId = MdcUtils.getRequestToken();
        boolean wasSubmittedBefore = threadInterrupter.isSubmitted(thread);
        // When the thread is already registered, its current flag is kept; for example, an outer
        // false and an inner true run the task with false.
        boolean interruptableFlag = wasSubmittedBefore ? threadInterrupter.isInterruptable(thread) : isInterruptable;
        try {
            // interruptable flag set to false can't be overridden by child transactions
            threadInterrupter.setInterruptable(thread, requestId, interruptableFlag && isInterruptable);
            return task.call();
        } finally {
            // clear the interrupted flag and restore the previous state of the thread
            boolean isInterrupted = Thread.interrupted();
            if (isInterrupted && LOG.isDebugEnabled()) {
                LOG.debug(String.format("Interrupted flag is cleared for thread %s", Thread.currentThread()));
            }
            // Only a registration that existed before the call is restored; otherwise the entry is
            // removed.
            if (wasSubmittedBefore) {
                threadInterrupter.setInterruptable(thread, requestId, interruptableFlag);
            } else {
                threadInterrupter.unsetInterruptable(thread);
            }
        }
    }
}
