/*
 * ThreadDumpTimeThresholdScheduledJob: the runtime manager runs it every 10 seconds and it dumps the threads and
 * the activity (ScheduledThreadDumper and ActivityDumpJob, to threaddump.log with the logging set up as shipped)
 * once thread-dump-scheduled-delay-seconds
 * (1 s in the test server) has passed since its last run; calls in between are skipped, and a run is tracked as a
 * background task.
 */
package resto.util.schedule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.BackgroundTaskInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks the scheduled thread-dump job in two ways. The first test uses the running test server:
 * it polls logs/threaddump.log until a scheduled run has written its sections. The second builds a
 * job directly with a counting callback and calls executeWithTracking three times, with a pause
 * before the third call. It shows the work runs only once the threshold has passed since the
 * previous run. It also shows that while the work runs, the activity manager lists the calling
 * thread as a background task under the job's agent name, and that the entry is gone again
 * afterwards.
 */
class ThreadDumpTimeThresholdScheduledJobTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void scheduledRunDumpsThreadsAndActivity() throws Exception {
        final Path threadDumpLog = new File(fixture.getHome(), "logs/threaddump.log").toPath();
        List<String> lines = Files.readAllLines(threadDumpLog);
        // Polls up to 250 times at 100 ms (about 25 s), because the server's schedule writes the
        // dump on its own timing; each pass rereads the whole file until the long-polling section
        // appears.
        for (int i = 0; i < 250 && lines.stream().noneMatch(line -> line.contains("Long-polling requests")); i++) {
            Thread.sleep(100);
            lines = Files.readAllLines(threadDumpLog);
        }
        assertTrue(lines.stream().anyMatch(line -> line.contains("Active requests")), String.valueOf(lines));
        assertTrue(lines.stream().anyMatch(line -> line.contains("Long-polling requests")), String.valueOf(lines));
        assertTrue(lines.stream().anyMatch(line -> line.contains("Runtime memory stats") && line.contains("reason: scheduled")),
                String.valueOf(lines));
        // The pattern wants three digits, a slash and three digits in parentheses, then a colon
        // and a bracketed entry naming ThreadDumpJob, e.g. "(001/012): [x:ThreadDumpJob]".
        assertTrue(lines.stream().anyMatch(line -> line.matches(".*\\(\\d{3}/\\d{3}\\): \\[[^]]*:ThreadDumpJob[^]]*\\].*")),
                String.valueOf(lines));
    }

    @Test
    void runsOnlyAfterThresholdAndIsTracked() throws Exception {
        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger trackedRuns = new AtomicInteger();
        // The callback counts every run, but counts a tracked run only when a background task
        // belongs to the current thread and carries the job's agent name, so trackedRuns equal to
        // runs shows each run was registered while it executed.
        final ThreadDumpTimeThresholdScheduledJob job = new ThreadDumpTimeThresholdScheduledJob(activityManager, () -> {
            runs.incrementAndGet();
            for (BackgroundTaskInfo task : activityManager.getBackgroundTasks()) {
                if (task.getThread() == Thread.currentThread()
                        && "ThreadDumpTimeThresholdScheduledJob".equals(task.getAgentName())) {
                    trackedRuns.incrementAndGet();
                }
            }
        });
        job.executeWithTracking();
        // The second call follows the first at once, inside the threshold, so it is skipped and
        // runs stays at 1.
        job.executeWithTracking();
        assertEquals(1, runs.get());
        // The third call is expected to run after this pause, so the test takes 700 ms to be past
        // the threshold of the job built here.
        Thread.sleep(700);
        job.executeWithTracking();
        assertEquals(2, runs.get());
        assertEquals(2, trackedRuns.get());
        // After the calls return, no background task is left on the test thread, so the tracking
        // entry is removed once the work ends.
        assertTrue(activityManager.getBackgroundTasks().stream().noneMatch(task -> task.getThread() == Thread.currentThread()));
    }
}
