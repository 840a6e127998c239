/*
 * Publishes one batch of changed entities to the NATS delta subject each time it runs. It reads
 * the last pushed delta revision from the stored push-replication state and builds a DELTA request
 * aimed at the broker node, starting from that revision. It then checks that the NATS streams
 * exist, exports the entity updates and publishes them only when there are any. Every failure is
 * caught and logged, so the scheduler in PushReplicationTask keeps running it at a fixed delay.
 */
package resto.replication.push;

import java.util.Date;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationMode;
import resto.replication.ReplicationRequest;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.ReplicationType;
import resto.replication.RevisionConfig;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

/**
 * This task is a producer part of push-replication.
 * {@link PushReplicationTask} runs this task by schedule with {@link PushReplicationTask#PUBLISH_DELTA_INTERVAL_MS} delay.
 * Here we export data from DB which was changed after {@code lastPushDeltaRevision} (from PushReplicationState)
 * and publish it into NATS delta subject.
 */
public class PushReplicationProducer implements Runnable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void run() {

        // The state is loaded, or created when missing, on every run, so each run starts from the
        // latest stored revision.
        PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState();

        // This revision is the lower bound of the export, and no upper bound is given in the
        // RevisionConfig.
        final int lastDeltaRevision = pushReplicationState.getLastPushDeltaRevision();

        try {
            // The broker node is both the target of the request and the source of the installation
            // id that the request carries.
            ServerNode targetNode = ServerNode.getPushReplicationBrokerNode();

            ReplicationRequest replicationRequest = ReplicationRequest.createRequestForPushReplication(
                targetNode,
                new RevisionConfig(lastDeltaRevision, null),
                targetNode.getInstallationId(),
                ReplicationType.DELTA
            );

            // A new Guid is made on every run, so no two runs share a config id.
            ReplicationConfig replicationConfig = new ReplicationConfig(
                Guid.next(),
                "PUSH INCOMING REPLICATION",
                ReplicationMode.INCOMING
            );
            // The push classes must be refreshed before the config is attached to the request, so
            // the export sees the current class set.
            replicationConfig.refreshPushClasses();
            replicationRequest.customConfig(replicationConfig);

            // If the streams are missing this throws before any export is done, and the catch
            // block below logs it.
            RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();
            ReplicationResult replicationResult = ReplicationService.exportEntitiesUpdate(replicationRequest);

            // An empty result publishes nothing, so a quiet period sends no empty messages.
            if (!replicationResult.getUpdateItems().isEmpty()) {
                RestoServiceLocator.get(PushReplicationExportService.class).publishDelta(
                    NatsConnectionManager.getDeltaSubject(),
                    replicationResult
                );
            }
        } catch (Exception e) {
            // A null date means this error is new, so it is logged with its full stack trace; a
            // date means the same error was already logged at that time.
            Date firstExceptionDate = RepeatExceptionHolder.INSTANCE.lastOccurredDate(PushReplicationTask.EXCEPTION_KEY, e);

            if (firstExceptionDate == null) {
                LOG.error.format(
                    e,
                    "Error while publishing entities to NATS (stream: '%s', subject: '%s')." +
                    " Last successfully published revision: %d. Try again in %d seconds.",
                    NatsConnectionManager.getDeltaStreamName(),
                    NatsConnectionManager.getDeltaSubject(),
                    pushReplicationState.getLastPushDeltaRevision(),
                    PushReplicationTask.PUBLISH_DELTA_INTERVAL_MS / 1000L
                );
            } else {
                // Repeated errors log only the message and the time of the first one, so the log
                // is not filled with the same stack trace every 60 seconds (60000 ms / 1000).
                LOG.error.format(
                    "Error while publishing entities to NATS (stream: '%s', subject: '%s')." +
                    " Last successfully published revision: %d. Try again in %d seconds." +
                    " Error message: %s (repeated error). For details see first message at %tT",
                    NatsConnectionManager.getDeltaStreamName(),
                    NatsConnectionManager.getDeltaSubject(),
                    pushReplicationState.getLastPushDeltaRevision(),
                    PushReplicationTask.PUBLISH_DELTA_INTERVAL_MS / 1000L,
                    e.getMessage(),
                    firstExceptionDate
                );
            }
        }
    }
}
