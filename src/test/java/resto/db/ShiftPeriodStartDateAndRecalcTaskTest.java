/*
 * The shift of the period start, in a server of its own (the shift unloads the entities before the new start):
 * the Spring scheduler runs the task at the time of day set in db-period-shift-start-time, and once the period is
 * shorter (db-period-length-days) a run moves the server's and the users' period start forward to the new start.
 */
package resto.db;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import resto.RestoProperties;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ShiftPeriodStartDateAndRecalcTaskTest {

    @Test
    void scheduledRunShiftsPeriodStart() throws Exception {
        final String dbName = "resto_test_shift_" + System.currentTimeMillis();
        final File home = Files.createTempDirectory("resto-home-shift").toFile();
        try {
            final String output = SeparateServer.run(home, dbName,
                    Map.of(ServerFixture.CONTEXT_PROPERTY_PREFIX + "db-period-shift-start-time", "05:30"),
                    "call=" + Shift.class.getName());
            final LocalDate yesterday = LocalDate.now().minusDays(1);
            final String expected = SeparateServer.CALL + "0 30 5 ? * * " + yesterday + " " + yesterday;
            assertTrue(output.contains(expected), output.substring(Math.max(0, output.length() - 6000)));
        } finally {
            SeparateServer.dropDatabase(dbName);
        }
    }

    /** Run in the server's JVM: the cron of the scheduled task, then the period starts after its run. */
    public static class Shift implements Callable<String> {
        @Override
        public String call() {
            final ShiftPeriodStartDateAndRecalcTask shiftTask = RestoServiceLocator.get(ShiftPeriodStartDateAndRecalcTask.class);
            final CronTask task = RestoServiceLocator.getInstance().getServices(ScheduledTaskHolder.class).values().stream()
                    .flatMap(holder -> holder.getScheduledTasks().stream())
                    .map(scheduled -> scheduled.getTask())
                    .filter(scheduled -> scheduled instanceof CronTask && scheduled.getRunnable() instanceof ScheduledMethodRunnable
                            && ((ScheduledMethodRunnable) scheduled.getRunnable()).getTarget() == shiftTask)
                    .map(CronTask.class::cast)
                    .findFirst().orElseThrow(() -> new AssertionError("the period shift is not scheduled"));
            RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties().setProperty("db-period-length-days", "1");
            task.getRunnable().run();
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            return task.getExpression() + " " + DateUtils.toLocalDate(em.getPeriodStartDate())
                    + " " + DateUtils.toLocalDate(em.getClientPeriodStartDate());
        }
    }
}
