/*
 * SchedulerService: user-defined ScheduledTaskEntity rows become Quartz jobs when saved and run when their
 * trigger fires (a cron SqlStatementTask; a one-off DepartmentPeriodCloseTask scheduled through the
 * `corporation` RPC service, which is removed after its run), and deleting a task removes its job.
 */
package resto.config.scheduler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import resto.ServerFixture;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Scheduled jobs run on the server's Quartz scheduler in the background, so the tests poll for
 * their effects instead of calling them directly.
 */
class SchedulerServiceTest {

    /**
     * Checks the condition every 200 ms until it holds; a condition already true returns at once,
     * and after 20 seconds the assertion fails with the given description.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting: " + what);
            Thread.sleep(200);
        }
    }

    /**
     * Opens its own JDBC connection to the server's PostgreSQL database and asks the metadata for
     * a table of that name; any failure is thrown as IllegalStateException, so await fails instead
     * of polling on.
     */
    private static boolean tableExists(String table) {
        final ServerFixture server = ConfigRpc.server();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/" + server.getDbName(),
                ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
             ResultSet rs = c.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void cronSqlTaskRunsAndDeletedTaskIsUnscheduled() throws Exception {
        // Dashes are removed so the name is a plain unquoted identifier; UUID text is lower case,
        // which matches PostgreSQL's folding of unquoted names and lets the metadata lookup find
        // the table.
        final String table = "p10_sched_" + UUID.randomUUID().toString().replace("-", "");
        final SqlStatementTask task = ConfigRpc.write(() -> {
            // The Quartz cron expression fires every second, and IF NOT EXISTS keeps the runs
            // after the first from failing on the existing table.
            final SqlStatementTask t = new SqlStatementTask("0/1 * * * * ?", "CREATE TABLE IF NOT EXISTS " + table + " (id int)");
            t.save();
            return t;
        });
        final Scheduler scheduler = RestoServiceLocator.get(Scheduler.class);
        // Saving the task is expected to have registered a job, keyed by the task's formatted id
        // and its group.
        assertNotNull(scheduler.getJobDetail(task.getId().format(), task.getGroup()));
        await("SQL task run", () -> tableExists(table));

        ConfigRpc.write(() -> {
            ConfigRpc.em().getStrict(SqlStatementTask.class, task.getId()).delete();
            return null;
        });
        // Deleting the task is expected to remove that same job.
        assertNull(scheduler.getJobDetail(task.getId().format(), task.getGroup()));
    }

    @Test
    void periodCloseTaskScheduledOverRpcRunsOnceAndIsRemoved() throws Exception {
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        // The closing date lies some thousands of days back, moved by System.nanoTime() % 1000 so
        // that each run sets a different date; a remainder of 250 gives 3250 days back.
        final Date closing = new Date(System.currentTimeMillis() - 86_400_000L * (3000 + (System.nanoTime() % 1000)));
        // The task is set to run 1.5 seconds from now.
        final DepartmentPeriodCloseTask task = new DepartmentPeriodCloseTask(new Date(System.currentTimeMillis() + 1500),
                closing, ClosePeriodSchedulerPeriods.NONE);
        task.setDepartment(department);
        final Method schedule = op(CorporationService.class, "schedulePeriodChanges");
        ConfigRpc.call(schedule, arg(schedule, "tasks", List.of(task)));
        // The RPC list of scheduled changes must include the task before it runs.
        final Collection<DepartmentPeriodCloseTask> scheduled = ConfigRpc.call(op(CorporationService.class, "getScheduledPeriodChanges"));
        assertTrue(scheduled.stream().anyMatch(t -> t.getId().equals(task.getId())));

        // The task's row is expected to disappear after its run, so polling for a null lookup
        // waits for the run to finish.
        await("period close task run", () -> ConfigRpc.read(() -> ConfigRpc.em().get(DepartmentPeriodCloseTask.class, task.getId()) == null));
        ConfigRpc.read(() -> {
            final DepartmentEntity stored = ConfigRpc.em().getStrict(DepartmentEntity.class, department.getId());
            // The dates are compared in whole seconds, dividing milliseconds by 1000, so
            // differences below one second in the stored date do not count.
            assertEquals(closing.getTime() / 1000, stored.getPeriodClosingDate().getTime() / 1000);
            return null;
        });
    }
}
