/*
 * ServerUpgradeStageJob, run by the Spring scheduler every minute: once the server runs the target version
 * an upgrade in progress returns to IDLE, and an upgrade still short of its target when the maintenance
 * window has ended falls back to BACKGROUND.
 */
package resto.front.upgrade;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.settings.ServerUpgradeStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

/**
 * Checks first that the job is among the server's scheduled tasks, then runs it directly twice
 * against states set through TerminalStateManager. The original status, target version and window
 * are saved up front and written back in finally. This leaves the server's settings as they were
 * for later tests, even when an assertion fails. The set helper and the job act on the same
 * manager state, and each set is its own write transaction.
 */
class ServerUpgradeStageJobTest {

    @Test
    void scheduledRunMovesUpgradeStage() {
        server();
        final TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);
        final ServerUpgradeStageJob job = RestoServiceLocator.get(ServerUpgradeStageJob.class);
        assertTrue(isScheduled(job), "the upgrade stage job is not scheduled");
        final ServerUpgradeStatus status = read(() -> manager.getState().getStatus());
        final String target = read(() -> manager.getSettings().getTargetVersion());
        final LocalDateTime from = read(() -> manager.getSettings().getDateTimeFrom());
        final LocalDateTime to = read(() -> manager.getSettings().getDateTimeTo());
        // Everything after the saved values sits inside try, so the restore always runs.
        try {
            set(manager, ServerUpgradeStatus.FOREGROUND, Version.getCurrentVersion().getLongDescription(), null, null);
            job.executeWithTracking();
            assertEquals(ServerUpgradeStatus.IDLE, read(() -> manager.getState().getStatus()));

            // now is taken once so that both window bounds are relative to the same instant.
            final LocalDateTime now = LocalDateTime.now();
            set(manager, ServerUpgradeStatus.LOCK, "99.0.0.1.1", now.minusHours(2), now.minusHours(1));
            job.executeWithTracking();
            assertEquals(ServerUpgradeStatus.BACKGROUND, read(() -> manager.getState().getStatus()));
        } finally {
            set(manager, status, target, from, to);
        }
    }

    /** Whether the Spring scheduler of the server runs the bean's executeWithTracking. */
    private static boolean isScheduled(Object bean) {
        // Searches every ScheduledTaskHolder bean for a ScheduledMethodRunnable that targets this
        // exact instance (by identity) and whose method is executeWithTracking.
        return RestoServiceLocator.getInstance().getServices(ScheduledTaskHolder.class).values().stream()
                .flatMap(holder -> holder.getScheduledTasks().stream())
                .map(task -> task.getTask().getRunnable())
                .anyMatch(runnable -> runnable instanceof ScheduledMethodRunnable
                        && ((ScheduledMethodRunnable) runnable).getTarget() == bean
                        && "executeWithTracking".equals(((ScheduledMethodRunnable) runnable).getMethod().getName()));
    }

    /**
     * Writes the status and the three settings fields in one write transaction, so the next job
     * run sees them together. Null bounds are written as given.
     */
    private static void set(TerminalStateManager manager, ServerUpgradeStatus status, String target,
                            LocalDateTime from, LocalDateTime to) {
        write(() -> {
            manager.getState().setStatus(status);
            manager.getSettings().setTargetVersion(target);
            manager.getSettings().setDateTimeFrom(from);
            manager.getSettings().setDateTimeTo(to);
            return null;
        });
    }
}
