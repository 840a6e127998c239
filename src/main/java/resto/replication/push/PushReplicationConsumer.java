/*
 * Keeps a local copy of replicated data up to date from NATS streams, running on its own thread
 * through run. It first decides whether a snapshot is needed: if the delta stream still holds the
 * last pulled revision it goes straight to deltas, otherwise it asks DataReplicator for a snapshot
 * and imports it through PushReplicationImportService. It then pulls deltas in an endless loop.
 * Every failed step is logged, followed by a fixed pause and a retry. The loop ends when the
 * volatile stopped flag, set by the shutdown listener, is true or the thread is interrupted.
 */
package resto.replication.push;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.ShutdownListener;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.replication.DataReplicator;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

public class PushReplicationConsumer implements ShutdownListener, Runnable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Pause after every failed step before its loop retries; messages show it as 30000 / 1000 = 30
     * seconds.
     */
    private static final long RETRY_ON_ERROR_MS = 30000L;

    /**
     * Checked on every loop pass, so a write from onShutdown ends both loops; volatile makes that
     * write visible to the thread running run.
     */
    private volatile boolean stopped = false;

    public PushReplicationConsumer() {
        // Registering here means a shutdown before run starts leaves both loops skipped, and run
        // only logs that it stopped.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
    }

    @Override
    public void run() {
        // The snapshot phase must end, by import or by skip, before deltas are pulled on top of
        // it.
        pullSnapshot();
        pullDelta();
        LOG.info.format("PushReplicationConsumer stopped");
    }

    private void pullSnapshot() {
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            boolean isLastMessageFound;
            try {
                RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();
                isLastMessageFound = RestoServiceLocator.get(PushReplicationImportService.class)
                        .isMessageWithLastPulledRevisionPresentInDeltaStream(
                                NatsConnectionManager.getDeltaStreamName(),
                                NatsConnectionManager.getDeltaSubject()
                        );
            } catch (Exception e) {
                handleException(e, String.format("checking last messages in NATS stream: %s, subject: %s",
                        NatsConnectionManager.getDeltaStreamName(), NatsConnectionManager.getDeltaSubject()));
                continue;
            }

            // The delta stream still holds the last pulled revision, so deltas alone can catch up
            // and no snapshot is requested.
            if (isLastMessageFound) {
                return;
            }

            final int lastKnownRevision = PushReplicationImportService.getLastKnowRevision();

            PushReplicationSnapshot pushReplicationSnapshot;
            try {
                pushReplicationSnapshot = RestoServiceLocator.get(DataReplicator.class)
                        .requestSnapshot(lastKnownRevision);
            } catch (Exception e) {
                handleException(e, String.format("requesting snapshot from %s", BrandInfo.CHAIN_APP_WIN));
                continue;
            }

            // A snapshot id of "0", or a snapshot not newer than what is known (e.g. known 120,
            // snapshot 120), gives nothing to import, so the phase ends here.
            if ("0".equals(pushReplicationSnapshot.getSnapshotId()) ||
                    lastKnownRevision >= pushReplicationSnapshot.getLastPublishedChainRevision()) {
                LOG.info.format("No new revisions found in requested snapshot. Snapshot last revision: %d, known revision: %d.",
                        pushReplicationSnapshot.getLastPublishedChainRevision(), lastKnownRevision);
                return;
            }

            try {
                RestoServiceLocator.get(PushReplicationImportService.class).pullSnapshot(
                        NatsConnectionManager.getSnapshotStreamName(),
                        NatsConnectionManager.getSnapshotSubject(pushReplicationSnapshot.getSnapshotId()),
                        pushReplicationSnapshot,
                        this
                );
            } catch (Exception e) {
                handleException(e, String.format("pulling snapshot from NATS stream: %s, subject: %s",
                        NatsConnectionManager.getSnapshotStreamName(),
                        NatsConnectionManager.getSnapshotSubject(pushReplicationSnapshot.getSnapshotId())));
                continue;
            }

            // A successful import ends the phase; only failures take the continue paths, which
            // restart from the stream check.
            return;
        }
    }

    private void pullDelta() {
        // pullDelta is called again whether it returns or throws, so only stopped or an interrupt
        // ends this loop.
        while (!Thread.currentThread().isInterrupted() && !stopped) {

            try {
                RestoServiceLocator.get(PushReplicationImportService.class).pullDelta(
                        NatsConnectionManager.getDeltaStreamName(),
                        NatsConnectionManager.getDeltaSubject(),
                        this
                );
            } catch (Exception e) {
                handleException(e, String.format("pulling delta from NATS stream: %s, subject: %s",
                        NatsConnectionManager.getDeltaStreamName(),
                        NatsConnectionManager.getDeltaSubject()));
            }

        }
    }


    private static void handleException(@NotNull Exception e, @NotNull String currentOperation) {
        // A null date means this error is new under the key, so the full stack trace is logged;
        // repeats get one line pointing to the time of the first.
        final Date firstExceptionDate = RepeatExceptionHolder.INSTANCE.lastOccurredDate("PushReplicationTask", e);
        if (firstExceptionDate == null) {
            LOG.error.format(e, "Error while %s. Try again in %d seconds.", currentOperation, RETRY_ON_ERROR_MS / 1000);
        } else {
            LOG.error.format("Error while %s. Try again in %d seconds. Error message: %s (repeated error). For details see first message at %tT",
                    currentOperation, RETRY_ON_ERROR_MS / 1000, e.getMessage(), firstExceptionDate);
        }

        try {
            Thread.sleep(RETRY_ON_ERROR_MS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers still see it, then rethrows the original
            // error, which leaves run without its stopped message.
            Thread.currentThread().interrupt();
            LOG.info.format("PushReplicationConsumer interrupted while %s.", currentOperation);
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void onShutdown() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }
}
