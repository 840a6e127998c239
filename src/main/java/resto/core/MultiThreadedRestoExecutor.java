/*
 * Runs execNow work directly on the caller's thread and hands execLater work to a single
 * background thread. Before running, each entry point registers the calling thread with the
 * ThreadInterrupter under the current request token and the given interruptible flag. No context
 * tracking exists here: isInsideContext always answers true, isInsideReadonlyContext always false,
 * and every assert method returns without checking.
 */
package resto.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.NotImplementedException;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.core.threadpool.ActivityExecutors;
import resto.utils.log4j.MdcUtils;

public class MultiThreadedRestoExecutor implements RestoExecutor {

    private final ExecutorService execLaterExecutor;
    private final ThreadInterrupter threadInterrupter;

    public MultiThreadedRestoExecutor(ThreadInterrupter threadInterrupter) {
        this.threadInterrupter = threadInterrupter;
        execLaterExecutor = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ExecLater"));
    }

    public void execLater(Runnable cmd) {
        execLater(cmd, false);
    }

    public void execLater(Runnable cmd, boolean isInterruptable) {
        // The registration is made for the thread calling execLater, not for the executor thread
        // that later runs cmd.
        threadInterrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), isInterruptable);
        execLaterExecutor.submit(cmd);
    }

    @Override
    public boolean isInsideContext() {
        return true;
    }

    @Override
    public boolean isInsideReadonlyContext() {
        return false;
    }

    // context checks are not performed by this executor
    @Override
    public void assertInsideContext() throws IllegalStateException {
    }

    public void assertNotInsideContext() throws IllegalStateException {
    }

    public void assertInsideContextOrReadonlyContext() throws IllegalStateException {
    }

    @Override
    public void assertNotInsideContextAndReadonlyContext() throws IllegalStateException {
    }

    public <T> T execNow(Callable<T> call) {
        return execNow(call, false);
    }

    public <T> T execNow(Callable<T> call, boolean isInterruptable, boolean readonly) {
        if (readonly) {
            // Readonly calls always throw NotImplementedException instead of running.
            throw new NotImplementedException("Readonly transactions are not supported");
        }
        return execNow(call, isInterruptable);
    }

    @Override
    public <T> T execNow(Callable<T> call, boolean isInterruptable) {
        // The registration is left in place after the call returns.
        threadInterrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), isInterruptable);
        try {
            return call.call();
        } catch (Exception e) {
            // Checked and unchecked exceptions alike go through RestoException.rethrow, so callers
            // need no throws clause.
            throw RestoException.rethrow(e);
        }
    }

    public void execNow(Runnable cmd) {
        execNow(cmd, false);
    }

    public void execNow(Runnable cmd, boolean isInterruptable, boolean readonly) {
        if (readonly) {
            throw new NotImplementedException("Readonly transactions are not supported");
        }
        execNow(cmd, isInterruptable);
    }

    @Override
    public void execNow(Runnable cmd, boolean isInterruptable) {
        threadInterrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), isInterruptable);
        cmd.run();
    }

    @Override
    public <T> T execUnsafe(Callable<T> runnable) {
        // Runs as a plain execNow that is not interruptible.
        return execNow(runnable);
    }

    public void execUnsafe(Runnable runnable) {
        execNow(runnable);
    }

    public void shutdown() {
    }

}
