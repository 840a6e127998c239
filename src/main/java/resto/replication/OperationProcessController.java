/*
 * Tracks one long operation (a replication run): whether it is running, since when and in which
 * thread, and lets another thread interrupt it. A remote caller given this controller checks
 * isInterrupted between its calls and retries.
 */
package resto.replication;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

public class OperationProcessController {

    @Nullable
    private volatile Thread thread;

    @Nullable
    private volatile Date startDate;

    private volatile boolean interrupted;

    public synchronized void start() {
        if (!isIdle()) {
            throw Exceptions.illegalState("Operation is already started: %s", this);
        }
        thread = Thread.currentThread();
        startDate = new Date();
        interrupted = false;
    }

    public synchronized void reset() {
        thread = null;
        startDate = null;
        interrupted = false;
    }

    public boolean isIdle() {
        return thread == null;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Помечает операцию прерванной и прерывает поток, в котором она выполняется.
     */
    public synchronized void interrupt() {
        interrupted = true;
        Thread current = thread;
        if (current != null) {
            current.interrupt();
        }
    }

    @Override
    public String toString() {
        Thread current = thread;
        return current == null
                ? "OperationProcessController{idle}"
                : String.format("OperationProcessController{thread=%s, started=%s, interrupted=%s}", current.getName(), startDate, interrupted);
    }
}
