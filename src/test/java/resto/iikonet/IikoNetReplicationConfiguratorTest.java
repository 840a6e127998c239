/*
 * IikoNetReplicationConfigurator: at start it stores the Quartz exchange job with the cloud service, without
 * a trigger while is-replication-with-iikobiz-enabled is off; a rescheduled trigger runs the job, which asks
 * the cloud service's exchange check first and, with no CRM id of a licence here, stops there (NOT_ALLOWED)
 * without sending anything; unscheduling removes the trigger again. The message reader of the cloud
 * service's broker, started at the same time, opens no channel while the exchange is not allowed.
 */
package resto.iikonet;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import resto.LogLines;
import resto.core.RestoServiceLocator;
import resto.iikonet.job.AbstractIikoNetExchangeJob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.server;

class IikoNetReplicationConfiguratorTest {

    @Test
    void exchangeJobRunsOnItsTriggerUpToTheExchangeCheck() throws Exception {
        server();
        final Scheduler scheduler = RestoServiceLocator.get(Scheduler.class);
        assertNotNull(scheduler.getJobDetail("iikoBizExchangeJob", "iikoNet"));
        assertNull(scheduler.getTrigger("iikoBizExchangeTrigger", "iikoNet"));

        final LogLines log = new LogLines(Logger.getLogger(AbstractIikoNetExchangeJob.class), Level.INFO);
        final List<String> lines = log.lines();
        final IikoNetReplicationConfigurator configurator = RestoServiceLocator.get(IikoNetReplicationConfigurator.class);
        try {
            configurator.rescheduleReplication(1);
            assertNotNull(scheduler.getTrigger("iikoBizExchangeTrigger", "iikoNet"));
            for (int i = 0; i < 200 && lines.stream().noneMatch(line -> line.startsWith("IikoBizExchangeJob skipped")); i++) {
                Thread.sleep(100);
            }
        } finally {
            configurator.unschedule();
            log.close();
        }
        assertTrue(lines.contains("IikoBizExchangeJob skipped: exchange check result is NOT_ALLOWED"), String.valueOf(lines));
        assertNull(scheduler.getTrigger("iikoBizExchangeTrigger", "iikoNet"));

        assertFalse(RestoServiceLocator.get(IikoBizMqReader.class).isChannelOpen());
    }
}
