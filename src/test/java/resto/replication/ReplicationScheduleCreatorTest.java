/*
 * The scheduled chain replication of an RMS server: a ReplicationConfig stored through the
 * `replicationMasterServerService` RPC with a periodic schedule for this server's department gets
 * its periodic trigger (job "replication", MODE = the config's mode) and, being outgoing, the
 * checker trigger; firing them replicates / checks against the chain server, here a local stand-in
 * that records the calls; removing the config removes its trigger. Daily times give one cron
 * trigger each, and a config that does not list this server's department gets no trigger.
 */
package resto.replication;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;

import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.replication.backoffice.ReplicationMasterServerService;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ReplicationScheduleCreatorTest {

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, until a recorded URI contains
     * "methodName=" plus the method. The final check demands the stricter
     * "/services/replication?methodName=" form, so the same method on another service ends the
     * wait but fails the assertion.
     */
    private static void awaitCall(List<String> calls, String method) throws InterruptedException {
        for (int i = 0; i < 100 && calls.stream().noneMatch(c -> c.contains("methodName=" + method)); i++) {
            Thread.sleep(100);
        }
        assertTrue(calls.stream().anyMatch(c -> c.contains("/services/replication?methodName=" + method)), String.valueOf(calls));
    }

    @Test
    void periodicOutgoingConfigSchedulesAndRunsReplication() throws Exception {
        ConfigRpc.server();
        // A copy-on-write list, because the HTTP server's threads add URIs while the test thread
        // streams over them.
        final List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through
        // chain.getAddress().getPort() to build the chain URL.
        final HttpServer chain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chain.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().toString());
            // Every request gets status 500 with no body (length -1), so only the recorded URI
            // matters: the runs must reach this server, not succeed.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        chain.start();
        final Properties properties = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        // setProperty returns the previous value, which the finally block uses to put the property
        // back or remove it.
        final Object enabled = properties.setProperty("enable-replication", "true");
        // The registered flag is read before it is forced to true, so the finally block can
        // restore it.
        final boolean registered = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getServerInstance().isRegistered());
        // Marks this server registered and points the chain connection at the local HTTP server
        // under /resto. The previous remote settings are returned so they can be restored
        // afterwards.
        final RemoteServerSettings chainSettings = ConfigRpc.write(() -> {
            final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            dao.getServerInstance().setRegistered(true);
            final ChainConnectionSettings settings = dao.getChainConnectionSettings();
            final RemoteServerSettings old = settings.getRemoteServerSettings();
            settings.setRemoteServerSettings(new RemoteServerSettings(
                    "http://127.0.0.1:" + chain.getAddress().getPort() + "/resto", "admin", "chain"));
            return old;
        });
        final Method add = op(ReplicationMasterServerService.class, "addReplicationConfig");
        final Method remove = op(ReplicationMasterServerService.class, "removeReplicationConfig");
        final Guid configId = Guid.next();
        try {
            final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
            final ReplicationConfig config = new ReplicationConfig(configId, "tp10d-" + configId, ReplicationMode.OUTGOING);
            // Listing this server's own RMS department is what gets the config scheduled; the
            // second test shows a config without it gets no triggers.
            config.setDepartments(Set.of(department));
            config.setReplicationSchedule(new ReplicationSchedule(false, false, true, null, LocalTime.of(1, 0),
                    false, null, null));
            ConfigRpc.call(add, arg(add, "replicationConfig", new ByValue<>(config)));

            final Scheduler scheduler = RestoServiceLocator.get(ReplicationScheduleCreator.class).getScheduler();
            // Trigger groups are named "config_" + mode + "_" + config id, so an OUTGOING config
            // with id X has its triggers in config_OUTGOING_X.
            final String group = "config_OUTGOING_" + configId;
            final Trigger periodic = scheduler.getTrigger(ReplicationScheduleCreator.PERIODICAL_SINGLE, group);
            assertNotNull(periodic, "periodic trigger");
            assertEquals("replication", periodic.getJobName());
            assertEquals(ReplicationMode.OUTGOING, periodic.getJobDataMap().get("MODE"));
            // Because the config is outgoing, the CHECKER trigger is expected in group
            // "checkChainForcedReplication".
            assertNotNull(scheduler.getTrigger(ReplicationScheduleCreator.CHECKER, "checkChainForcedReplication"));

            // the outgoing run first asks the chain for its export config
            scheduler.triggerJob(periodic.getJobName(), periodic.getJobGroup(), periodic.getJobDataMap());
            awaitCall(calls, "getExportConfigForServerNode");
            // The checker job is fired directly by its job name and group "resto", without waiting
            // for its trigger.
            scheduler.triggerJob("checkChainForcedReplication", "resto");
            awaitCall(calls, "checkReplicationPull");

            ConfigRpc.call(remove, arg(remove, "replicationConfigId", configId));
            // After removing the config, the same trigger lookup in the same group must come back
            // null.
            assertNull(scheduler.getTrigger(ReplicationScheduleCreator.PERIODICAL_SINGLE, group));
        } finally {
            // The checker is unscheduled here because the test only checks that removing the
            // config drops the periodic trigger.
            RestoServiceLocator.get(ReplicationScheduleCreator.class).unscheduleCheckerJob();
            ConfigRpc.write(() -> {
                final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
                dao.getServerInstance().setRegistered(registered);
                dao.getChainConnectionSettings().setRemoteServerSettings(chainSettings);
                return null;
            });
            // enabled is null when the property was absent before, so the key is removed rather
            // than given a value.
            if (enabled == null) {
                properties.remove("enable-replication");
            } else {
                properties.put("enable-replication", enabled);
            }
            chain.stop(0);
        }
    }

    @Test
    void dailyTimesGetCronTriggersOnlyForThisDepartment() throws Exception {
        ConfigRpc.server();
        final Method add = op(ReplicationMasterServerService.class, "addReplicationConfig");
        final Method remove = op(ReplicationMasterServerService.class, "removeReplicationConfig");
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Scheduler scheduler = RestoServiceLocator.get(ReplicationScheduleCreator.class).getScheduler();
        // A daily schedule with two times, 08:30 and 20:00; the assertions below check one cron
        // trigger for each.
        final ReplicationSchedule daily = new ReplicationSchedule(false, false, false, null, null,
                true, List.of(LocalTime.of(8, 30), LocalTime.of(20, 0)), null);
        final Guid mine = Guid.next();
        final Guid foreign = Guid.next();
        try {
            final ReplicationConfig config = new ReplicationConfig(mine, "tp10d-" + mine, ReplicationMode.INCOMING);
            config.setDepartments(Set.of(department));
            config.setReplicationSchedule(daily);
            ConfigRpc.call(add, arg(add, "replicationConfig", new ByValue<>(config)));
            // No departments are set on this config, so it does not list this server's department
            // and its group must stay empty.
            final ReplicationConfig other = new ReplicationConfig(foreign, "tp10d-" + foreign, ReplicationMode.INCOMING);
            other.setReplicationSchedule(daily);
            ConfigRpc.call(add, arg(add, "replicationConfig", new ByValue<>(other)));

            final String group = "config_INCOMING_" + mine;
            // Each daily time gets a trigger named "daily" plus its index in the list, with a
            // Quartz cron of seconds, minutes and hours: 8:30 gives "0 30 8 * * ?" and 20:00 gives
            // "0 0 20 * * ?".
            assertEquals("0 30 8 * * ?", ((CronTrigger) scheduler.getTrigger("daily0", group)).getCronExpression());
            assertEquals("0 0 20 * * ?", ((CronTrigger) scheduler.getTrigger("daily1", group)).getCronExpression());
            assertEquals(ReplicationMode.INCOMING, scheduler.getTrigger("daily1", group).getJobDataMap().get("MODE"));
            // getTriggerNames gives an empty array for the foreign config's group, so it has no
            // triggers at all.
            assertEquals(0, scheduler.getTriggerNames("config_INCOMING_" + foreign).length);
        } finally {
            // Both configs are removed in finally, so a failed assertion still removes them,
            // including the one that got no triggers.
            ConfigRpc.call(remove, arg(remove, "replicationConfigId", mine));
            ConfigRpc.call(remove, arg(remove, "replicationConfigId", foreign));
        }
    }
}
