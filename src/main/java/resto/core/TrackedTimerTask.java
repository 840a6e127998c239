/*
 * A task for java.util.Timer whose runs show up in the activity monitor as background tasks named
 * after the task's class; subclasses put their work into execute(). Tracking ends even when
 * execute throws.
 */
package resto.core;

import java.util.TimerTask;

import resto.core.threadpool.BackgroundTaskTracker;

public abstract class TrackedTimerTask extends TimerTask {

    @Override
    public final void run() {
        final BackgroundTaskTracker tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        final String name = getClass().getSimpleName();
        tracker.startBackgroundTracking(name, name);
        try {
            execute();
        } finally {
            tracker.endBackgroundTracking();
        }
    }

    public abstract void execute();
}
