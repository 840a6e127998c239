/*
 * Runs the scheduled cleaning of old events: at the next time the clean events settings give, the
 * events cleaner runs as a database maintenance task, then the next time is planned. With no
 * schedule set, the settings are read again an hour later. Stops on server shutdown.
 */
package resto.db.cleaning.events;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

import resto.ShutdownListener;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.utils.log4j.RestoLogger;

/**
 * A single shared instance keeps a self-renewing chain of one-shot timer tasks.
 * scheduleNextCleaning queues either a cleaning at the settings' next time or an hourly recheck,
 * and each task ends by calling reschedule, which queues the next one. The lazily made timer and
 * the stopped flag are guarded by the instance lock. Once onShutdown sets the flag, nothing is
 * queued again.
 */
public class CleanEventsTimer implements ShutdownListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The delay of a recheck is one hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long RECHECK_MILLIS = 60 * 60 * 1000L;
    private static final CleanEventsTimer INSTANCE = new CleanEventsTimer();

    private Timer timer;
    private boolean stopped;

    private CleanEventsTimer() {
    }

    @NotNull
    public static CleanEventsTimer getSingleton() {
        return INSTANCE;
    }

    public synchronized void scheduleNextCleaning() {
        if (stopped) {
            return;
        }
        if (timer == null) {
            // The timer runs on a daemon thread, so a pending task does not keep the JVM running.
            timer = new Timer("CleanEventsTimer", true);
        }
        // The task keeps the settings read here, so a cleaning runs with the values read when it
        // was planned.
        CleanEventsSettings settings = CleanEventsSettings.getCopyTransacted();
        Date next = settings.getNextCleanTime();
        if (next == null) {
            timer.schedule(new RecheckTask(), RECHECK_MILLIS);
            return;
        }
        LOG.info.format("Next cleaning of events is scheduled at %s", next);
        timer.schedule(new CleaningTask(settings), next);
    }

    @Override
    public synchronized void onShutdown() {
        stopped = true;
        if (timer != null) {
            // A cancelled Timer takes no new tasks, so it is dropped here and reschedule checks it
            // for null.
            timer.cancel();
            timer = null;
        }
    }

    private class CleaningTask extends TimerTask {
        private final CleanEventsSettings settings;

        CleaningTask(CleanEventsSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            try {
                EventsCleaner.getSingleton().tryRunDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(settings));
            } catch (Exception e) {
                LOG.error.format(e, "Scheduled cleaning of events failed");
            } finally {
                // This runs in finally, so a failed cleaning still plans the next one.
                reschedule();
            }
        }
    }

    private class RecheckTask extends TimerTask {
        @Override
        public void run() {
            reschedule();
        }
    }

    private void reschedule() {
        try {
            scheduleNextCleaning();
        } catch (RuntimeException e) {
            LOG.error.format(e, "Cannot schedule the next cleaning of events");
            // This takes the lock, so a shutdown between the failure and here can't leave a task
            // queued on a cancelled timer.
            synchronized (this) {
                if (!stopped && timer != null) {
                    timer.schedule(new RecheckTask(), RECHECK_MILLIS);
                }
            }
        }
    }
}
