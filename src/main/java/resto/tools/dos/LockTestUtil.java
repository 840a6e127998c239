/*
 * Holds a shared server resource for a chosen interval so that behaviour under contention can be
 * observed. Each Target wraps a command in one resource: an entity manager transaction, the
 * runtime manager's monitor, or the license service's write lock, which is fetched by reflection
 * from its static RW_LOCK field. lockUsingSleep runs a sleep inside the target on the caller's
 * thread. lockUsingCalculations runs a busy loop inside the target on a new thread and stops it
 * from the caller once the interval has passed.
 */
package resto.tools.dos;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class LockTestUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public enum Target {
        ENTITY_MANAGER(command -> {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            em.runTransacted(command);
        }),
        /**
         * The command runs on the calling thread while it holds the runtime manager's monitor, so
         * any other code synchronizing on that same instance waits until it finishes.
         */
        RUNTIME_MANAGER(command -> {
            RestoRuntimeManager manager = RestoServiceLocator.get(RestoRuntimeManager.class);
            synchronized (manager) {
                command.run();
            }
        }),
        LICENSING_SERVICE_WRITE(command -> {
            // The cast assumes that the static RW_LOCK field holds a ReadWriteLock. The unlock
            // sits in finally, so the write lock is released even if the command throws.
            ReadWriteLock licenseServiceLock = (ReadWriteLock) ReflectionUtil.getStaticFieldByReflection(LicenseService.class, "RW_LOCK");
            licenseServiceLock.writeLock().lock();
            try {
                command.run();
            } finally {
                licenseServiceLock.writeLock().unlock();
            }
        });

        @NotNull
        private final Executor executor;

        Target(@NotNull Executor executor) {
            this.executor = executor;
        }

        @NotNull
        public Executor getExecutor() {
            return executor;
        }
    }

    /**
     * With RUNTIME_MANAGER or LICENSING_SERVICE_WRITE, the caller's thread blocks for the whole
     * interval while holding the resource. An interrupt ends the sleep early and is only
     * debug-logged, and the interrupt flag is not restored.
     */
    public static void lockUsingSleep(int intervalMillis, Executor target) {
        target.execute(() -> {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("", e);
                }
            }
        });
    }

    /**
     * @param intervalMillis the interval to give to a thread.
     * @param target can be one of {@link Target} enums
     */
    public static void lockUsingCalculations(int intervalMillis, Executor target) {
        // stop is shared between this thread and the worker. Setting it in finally ends the busy
        // loop even when the sleep is interrupted. The caller never joins the worker, so the
        // resource can stay held briefly after this method returns.
        final AtomicBoolean stop = new AtomicBoolean();
        NamedThreadFactory.singleMain("LockWaitingThread").newThread(() -> target.execute(() -> {
            long x = 0;
            // Thread.interrupted also ends the loop and clears the flag. x is never read, because
            // the XOR exists only to keep the CPU busy.
            for (long i = 0; !stop.get() && !Thread.interrupted() && i < Long.MAX_VALUE; i++) {
                x ^= i;
            }
        })).start();
        try {
            Thread.sleep(intervalMillis);
        } catch (InterruptedException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("", e);
            }
        } finally {
            stop.set(true);
        }
    }

}
