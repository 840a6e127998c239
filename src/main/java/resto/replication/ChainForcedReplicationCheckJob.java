/*
 * Quartz job fired by the checker trigger of ReplicationScheduleCreator (every
 * forced-replication-interval-check ms while an outgoing config has a schedule). It asks the chain
 * server (ReplicationService.checkReplicationPull) whether this node's department is queued for
 * replication now, and when the answer is REQUIRED runs the forced replication in all modes, as a
 * push of that status does. Any other answer leaves replication to the schedule; a failure is
 * logged and the next firing checks again.
 */
package resto.replication;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.check.CheckReplicationResponse;
import resto.replication.check.CheckReplicationStatus;
import resto.replication.dao.AbstractReplicationDao;
import resto.utils.log4j.RestoLogger;

public class ChainForcedReplicationCheckJob implements Job {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void execute(JobExecutionContext context) {
        try {
            AbstractReplicationDao replicationDao = RestoServiceLocator.get(AbstractReplicationDao.class);
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            RemoteServerSettings serverSettings = em.callTransacted(() -> replicationDao.getChainConnectionSettings().getRemoteServerSettings());
            Guid departmentId = em.callTransacted(() -> replicationDao.getServerInstance().getRmsDepartment().getId());
            RemoteServiceCaller caller = RemoteServiceCaller.newInstance(serverSettings);
            caller.useServerLocale();
            CheckReplicationResponse response = caller.call(ReplicationService.class, "checkReplicationPull", departmentId);
            LOG.debug.format("Chain replication check for department %s: %s", departmentId, response.getStatus());
            if (response.getStatus() == CheckReplicationStatus.REQUIRED) {
                ReplicationSlaveServerService.runForcedReplicationInternal(
                        LocalizationUtil.getMessage(RestoServerErrors.ForcedDataSharingByChain));
            }
        } catch (RuntimeException e) {
            LOG.error.format(e, "Chain forced replication check failed");
        }
    }
}
