/*
 * Quartz job fired by the periodic and daily replication triggers of ReplicationScheduleCreator.
 * Each trigger carries its config's ReplicationMode under the job-data key MODE; the job replicates
 * in that mode alone, the way the schedule runs it (SlaveReplicationHolder). A run that fails or
 * is refused is logged, and the next firing tries again.
 */
package resto.replication;

import java.util.EnumSet;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import resto.core.RestoServiceLocator;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.utils.log4j.RestoLogger;

public class ReplicationJob implements Job {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void execute(JobExecutionContext context) {
        ReplicationMode mode = (ReplicationMode) context.getMergedJobDataMap().get("MODE");
        try {
            BackRegistrationResult result = SlaveReplicationHolder.doReplicationAsPredefined(
                    RestoServiceLocator.get(DataReplicator.class), EnumSet.of(mode));
            LOG.debug.format("Scheduled %s replication finished: %s", mode, result);
        } catch (RuntimeException e) {
            LOG.error.format(e, "Scheduled %s replication failed", mode);
        }
    }
}
