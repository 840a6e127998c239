/*
 * Publishes replication results to NATS JetStream as ordered, revision-tagged XML messages and
 * keeps push-replication progress in the database. publishDelta and publishSnapshot both group
 * update items by ascending revision and split each revision into packages. They pass the packages
 * to createMessages, which serializes, optionally gzips and size-checks each one, then to
 * publishMessages, which sends them one by one and checks every acknowledgement. Delta publishing
 * saves the last fully published revision even when it fails part way; snapshot publishing purges
 * the subject on partial failure and saves its state only after full success. The class also
 * writes to the NATS object store, checks whether a stored snapshot is recent enough to reuse, and
 * holds volatile snapshot-in-progress flags.
 */
package resto.replication.push;

import com.google.common.collect.Lists;

import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.ObjectStore;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.PublishAck;
import io.nats.client.impl.Headers;
import io.nats.client.impl.NatsMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationType;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Its only instance state is the two volatile snapshot fields, so a flag change made on one thread
 * is visible to others; publishing itself keeps its state in locals and in the database.
 */
public class PushReplicationExportService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Maximum age of the first stored snapshot message for it to be reused;
     * checkCanReuseSnapshotMessage compares the age inclusively, so a message exactly one day old
     * still counts.
     */
    private static final Duration GRACE_PERIOD_SNAPSHOT = Duration.ofDays(1);

    private volatile boolean snapshotIsInProgress = false;

    /**
     * Department that requested the snapshot in progress (or null, if none).
     */
    @Nullable
    private volatile DepartmentEntity snapshotRequestingDepartment;

    public boolean isSnapshotIsInProgress() {
        return snapshotIsInProgress;
    }

    /**
     * Clearing the flag also drops the requesting department, so a department is only held while a
     * snapshot runs; setting the flag to true leaves the department untouched, and it must be set
     * separately.
     */
    public void setSnapshotIsInProgress(boolean snapshotIsInProgress) {
        this.snapshotIsInProgress = snapshotIsInProgress;
        if (!snapshotIsInProgress) {
            snapshotRequestingDepartment = null;
        }
    }

    @Nullable
    public DepartmentEntity getSnapshotRequestingDepartment() {
        return snapshotRequestingDepartment;
    }

    public void setSnapshotRequestingDepartment(@Nullable DepartmentEntity snapshotRequestingDepartment) {
        this.snapshotRequestingDepartment = snapshotRequestingDepartment;
    }

    /**
     * Requires at least one update item: firstKey and lastKey on an empty map throw
     * NoSuchElementException. Revisions are published strictly in ascending order, and the
     * persisted lastPushDeltaRevision always marks a fully published revision, whether the call
     * succeeds or fails.
     */
    public void publishDelta(@NotNull String subject, @NotNull ReplicationResult replicationResult) throws Exception {
        // Group update entities by revision; revisions are sorted in ascending order
        SortedMap<Integer, List<EntitiesUpdateItem>> itemsByRevision =
                replicationResult.getUpdateItems().stream().collect(Collectors.groupingBy(EntitiesUpdateItem::getRevision,
                        TreeMap::new, Collectors.toList()));

        PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class)
                .getOrCreatePushReplicationState();

        ServerNode currentNode = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();
        SourceTargetPair sourceTargetPair =
                new SourceTargetPair(currentNode, ServerNode.getPushReplicationBrokerNode());

        // firstRevisionOfBatch is the lowest revision of this call and goes into the
        // End-Of-Replication-Batch header. lastSuccessRevision is an AtomicInteger because the
        // transactional lambdas below may only capture effectively final locals.
        int firstRevisionOfBatch = -1;
        int firstSuccessRevision = -1;
        AtomicInteger lastSuccessRevision = new AtomicInteger(-1);

        int totalRevisions = itemsByRevision.size();
        int processedRevisions = 0;
        // Logs progress roughly every 10 percent. For 25 revisions the step is 25/10 = 2, so logs
        // appear at 2, 4, 6 and so on. For 5 revisions the step is 0, so the checkpoint becomes 1,
        // the later += 0 leaves it at 1, and every revision is logged.
        int nextProgressCheckpoint = totalRevisions / 10;
        if (nextProgressCheckpoint == 0) {
            // If fewer than 10 revisions → log after each one
            nextProgressCheckpoint = 1;
        }

        LOG.info.format("Starting PUSH-replication delta publishing. Total revisions: %d, first revision: %d, last revision: %d, subject: '%s'",
                totalRevisions, itemsByRevision.firstKey(), itemsByRevision.lastKey(), subject);

        int maxItemsPerMessage =
                RestoServiceLocator.get(RestoProperties.class).getPushReplicationMaxItemsPerMessage();
        int maxMessagesPerRevision =
                RestoServiceLocator.get(RestoProperties.class).getPushReplicationMaxMessagesPerRevision();
        // Upper bound for one revision. For example, 500 items per message and 10 messages per
        // revision allow 5000 items; a larger revision fails before anything of it is built.
        int maxItemsPerRevision = maxItemsPerMessage * maxMessagesPerRevision;

        for (var it = itemsByRevision.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, List<EntitiesUpdateItem>> entry = it.next();

            List<ReplicationResult> replicationResults = new ArrayList<>();

            int revision = entry.getKey();
            // Set from the first map entry, before the empty check, so it stays the call's
            // starting revision for every later message.
            if (firstRevisionOfBatch == -1) {
                firstRevisionOfBatch = revision;
            }

            List<EntitiesUpdateItem> updateItems = entry.getValue();
            if (updateItems.isEmpty()) {
                // there is nothing to export
                continue;
            }

            try {
                // The thrown exception goes to the catch below like a publish failure, so the
                // revisions before this one are still recorded as published.
                if (updateItems.size() > maxItemsPerRevision) {
                    throw RestoException.format("Total entities of one revision exceed max allowed value. Entities cannot be published " +
                            "to NATS. Max allowed items per revision: %d, total items: %d, revision: %d",
                            maxItemsPerRevision, updateItems.size(), revision);
                }

                // Lists.partition yields consecutive chunks with only the last one smaller. For
                // example, 1200 items with a limit of 500 become packages of 500, 500 and 200,
                // each sent as its own message.
                List<List<EntitiesUpdateItem>> packages = Lists.partition(updateItems, maxItemsPerMessage);
                for (List<EntitiesUpdateItem> packageItems : packages) {
                    ReplicationResult partialReplicationResult = ReplicationResult.createReplicationResultForCurrentModel(
                            PushReplicationCommon.REVISION_CONFIG, revision, PushReplicationCommon.DELTA_REPLICATION_CONFIG,
                            sourceTargetPair);
                    partialReplicationResult.setPushReplicationType(ReplicationType.DELTA);
                    partialReplicationResult.setUpdateItems(packageItems);

                    // Clear unused model changes so they do not appear in the XML
                    partialReplicationResult.clearModelChangeSet();

                    replicationResults.add(partialReplicationResult);
                }

                // it.hasNext() is false only for the highest revision, so only the last message of
                // the whole call carries the End-Of-Replication-Batch header.
                List<NatsMessage> messages = createMessages(replicationResults, subject,
                        !it.hasNext(), firstRevisionOfBatch);
                // All messages of the revision are built and size-checked before any is sent, so
                // an oversized package stops the revision before any publishing.
                publishMessages(messages);
            } catch (Exception e) {
                // Save the last published revision before throwing the exception

                if (firstSuccessRevision > -1) {
                    // Reached only if at least one earlier revision was fully published. Its
                    // revision is saved in its own transaction, so the failed revision and
                    // everything after it can be published again later. If the first revision
                    // fails, the stored state is not changed.
                    LOG.info.format("PUSH-replication published partially from revision %d to %d. Revisions %d-%d will retry to publish later. " +
                                    "Subject: %s", firstSuccessRevision, lastSuccessRevision.get(), revision, itemsByRevision.lastKey(),
                            subject);

                    // Store revision of last successfully published message to nats
                    RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                            pushReplicationState.setLastPushDeltaRevision(lastSuccessRevision.get()));

                }

                // The original exception is rethrown after the partial state is saved, so callers
                // still see the failure.
                throw e;
            }

            // Reached only after every message of the revision was acknowledged, so these values
            // name fully published revisions only.
            if (firstSuccessRevision == -1) {
                firstSuccessRevision = revision;
            }
            lastSuccessRevision.set(revision);

            // Log publishing progress:
            processedRevisions++;
            if (processedRevisions >= nextProgressCheckpoint) {
                int progressPercent = processedRevisions * 100 / totalRevisions;
                LOG.info.format("PUSH-replication delta progress: %d%% (%d of %d revisions published). Subject: '%s'",
                        progressPercent, processedRevisions, totalRevisions, subject);

                // Set up next checkpoint
                nextProgressCheckpoint += totalRevisions / 10; // e.g. every additional 10%
            }
        }

        // Success path: the highest revision is saved as lastPushDeltaRevision in one transaction
        // after all publishing is done.
        LOG.info.format("PUSH-replication succeeded from revision %d to %d. Subject: %s",
                firstSuccessRevision, lastSuccessRevision.get(), subject);

        // Store revision of last successfully published message to nats
        RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                pushReplicationState.setLastPushDeltaRevision(lastSuccessRevision.get()));
    }

    /**
     * With no update items it returns a snapshot with revision -1, without touching NATS or the
     * database. Unlike publishDelta there is no per-revision item limit, only the per-message size
     * check. The snapshot id and revision are saved only after every revision was published.
     */
    @NotNull
    public PushReplicationSnapshot publishSnapshot(@NotNull String streamName, @NotNull String subject,
                                                   @NotNull String snapshotId, @NotNull ReplicationResult replicationResult) throws Exception {
        if (replicationResult.getUpdateItems().isEmpty()) {
            return new PushReplicationSnapshot(snapshotId, -1);
        }

        // Group update entities by revision; revisions are sorted in ascending order
        SortedMap<Integer, List<EntitiesUpdateItem>> itemsByRevision =
                replicationResult.getUpdateItems().stream().collect(Collectors.groupingBy(EntitiesUpdateItem::getRevision,
                        TreeMap::new, Collectors.toList()));

        ServerNode currentNode = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();
        SourceTargetPair sourceTargetPair =
                new SourceTargetPair(currentNode, ServerNode.getPushReplicationBrokerNode());

        int maxItemsPerMessage =
                RestoServiceLocator.get(RestoProperties.class).getPushReplicationMaxItemsPerMessage();

        int firstRevisionOfBatch = -1;
        // Highest fully published revision. It is an AtomicInteger so the transactional lambda can
        // read it.
        AtomicInteger successRevision = new AtomicInteger(-1);
        // Set once any message may have reached the stream.
        boolean publishStarted = false;

        int totalRevisions = itemsByRevision.size();
        int processedRevisions = 0;
        int nextProgressCheckpoint = totalRevisions / 10;
        if (nextProgressCheckpoint == 0) {
            // If fewer than 10 revisions → log after each one
            nextProgressCheckpoint = 1;
        }

        LOG.info.format("Starting PUSH-replication snapshot publishing. Total revisions: %d, first revision: %d, last revision: %d, subject: '%s'",
                totalRevisions, itemsByRevision.firstKey(), itemsByRevision.lastKey(), subject);

        for (var it = itemsByRevision.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, List<EntitiesUpdateItem>> entry = it.next();

            List<ReplicationResult> replicationResults = new ArrayList<>();

            int revision = entry.getKey();
            if (firstRevisionOfBatch == -1) {
                firstRevisionOfBatch = revision;
            }

            List<EntitiesUpdateItem> updateItems = entry.getValue();
            if (updateItems.isEmpty()) {
                // there is nothing to export
                continue;
            }

            try {
                // Packages are built the same way as for deltas but are tagged as SNAPSHOT using
                // the snapshot configuration.
                List<List<EntitiesUpdateItem>> packages = Lists.partition(updateItems, maxItemsPerMessage);
                for (List<EntitiesUpdateItem> packageItems : packages) {
                    ReplicationResult splitReplicationResult = ReplicationResult.createReplicationResultForCurrentModel(
                            PushReplicationCommon.REVISION_CONFIG, revision, PushReplicationCommon.SNAPSHOT_REPLICATION_CONFIG,
                            sourceTargetPair);
                    splitReplicationResult.setPushReplicationType(ReplicationType.SNAPSHOT);
                    splitReplicationResult.setUpdateItems(packageItems);

                    // Clear unused model changes so they do not appear in the XML
                    splitReplicationResult.clearModelChangeSet();

                    replicationResults.add(splitReplicationResult);
                }

                // As in publishDelta, only the messages of the last revision can carry the
                // end-of-batch marker.
                List<NatsMessage> messages = createMessages(replicationResults, subject,
                        !it.hasNext(), firstRevisionOfBatch);
                publishStarted = true;
                publishMessages(messages);

                // Updated only after the whole revision was acknowledged.
                successRevision.set(revision);

                // Log publishing progress:
                processedRevisions++;
                if (processedRevisions >= nextProgressCheckpoint) {
                    int progressPercent = processedRevisions * 100 / totalRevisions;
                    LOG.info.format("PUSH-replication snapshot progress: %d%% (%d of %d revisions published). Subject: '%s'",
                            progressPercent, processedRevisions, totalRevisions, subject);

                    // Set up next checkpoint
                    nextProgressCheckpoint += totalRevisions / 10; // e.g. every additional 10%
                }

            } catch (Exception e) {
                // A partial snapshot is never kept: every message on the subject in the stream is
                // purged. A purge failure is attached to the original exception as suppressed, and
                // the original is thrown, so the cause is kept.
                if (publishStarted) {
                    // If snapshot is partially successfully published, delete already published messages
                    LOG.error.format("Snapshot published partially up to revision %d. Published messages will be cleared. Subject: %s",
                            successRevision.get(), subject);
                    try {
                        RestoServiceLocator.get(NatsConnectionManager.class).purgeMessagesBySubject(streamName, subject);
                    } catch (Exception ex) {
                        e.addSuppressed(ex);
                        LOG.error.format(ex, "Failed to purge messages after snapshot publication failure. Subject: %s", subject);
                    }
                }

                throw e;
            }
        }

        // If everything is done, save details of snapshot to the database
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // The state is loaded inside the transaction, so the snapshot id and revision are
            // written together.
            PushReplicationState pushReplicationState =
                    RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState();
            pushReplicationState.setLastPushSnapshotId(snapshotId);
            pushReplicationState.setLastPushSnapshotRevision(successRevision.get());
        });

        LOG.info.format("Snapshot published to NATS up to revision %d. Subject: %s",
                successRevision.get(), subject);

        // The returned revision is the highest published revision, the same value just saved.
        return new PushReplicationSnapshot(snapshotId, successRevision.get());
    }

    /**
     * Builds one message per ReplicationResult, numbered from 1. The Revision header is
     * "revision.index", with ".final" on the last one. For example, revision 42 split into 3
     * packages gives "42.1", "42.2" and "42.3.final", so a consumer can tell when a revision is
     * complete.
     */
    @NotNull
    private static List<NatsMessage> createMessages(
            @NotNull List<ReplicationResult> replicationResults, @NotNull String subject,
            boolean isEndOfReplicationBatch, int firstRevisionOfBatch) throws Exception {
        List<NatsMessage> messages = new ArrayList<>();

        for (int i = 1; i <= replicationResults.size(); i++) {
            ReplicationResult replicationResult = replicationResults.get(i - 1);

            String xml = convertToXml(replicationResult);

            String revision = String.format("%s.%s%s", replicationResult.getRevisionTo(), i,
                    i == replicationResults.size() ? ".final" : "");
            byte[] messageBody = xml.getBytes(StandardCharsets.UTF_8);
            String contentEncoding = "utf-8";

            // Compress message body if compression enabled
            if (RestoServiceLocator.get(RestoProperties.class).isPushReplicationMessageCompressionEnabled()) {
                contentEncoding = "gzip";

                try (var baos = new ByteArrayOutputStream();
                     var gzipOut = new GZIPOutputStream(baos)) {
                    gzipOut.write(messageBody);
                    // finish writes the gzip trailer before the buffer is read; without it
                    // toByteArray would return an incomplete stream.
                    gzipOut.finish();

                    messageBody = baos.toByteArray();
                }
            }

            // The size is the final body size, after compression when enabled, in whole kilobytes
            // by integer division. With a 1024 kB limit, a 1,049,599-byte body gives 1024 kB and
            // still passes; 1,049,600 bytes gives 1025 and fails.
            int messageSizeKb = messageBody.length / 1024;
            int maxAllowedMessageSizeKb =
                    RestoServiceLocator.get(RestoProperties.class).getPushReplicationMaxMessageSizeKb();
            if (messageSizeKb > maxAllowedMessageSizeKb) {
                throw RestoException.format("Message size exceeds the max allowed size. Entities cannot be published to NATS. Max allowed size: %dkB, message size: %dkB, revision: %d",
                        maxAllowedMessageSizeKb, messageSizeKb, replicationResult.getRevisionTo());
            }

            Headers headers = new Headers()
                    .add("Content-Type", "application/xml")
                    .add("Content-Encoding", contentEncoding)
                    .add("Revision", revision)
                    .add("Chain-Version", Version.getCurrentVersion().toString());

            // The marker is added only on the final package of the final revision. Its value is
            // "first-last", for example "17-42" for a call covering revisions 17 through 42.
            if (isEndOfReplicationBatch && i == replicationResults.size()) {
                headers.add("End-Of-Replication-Batch",
                        String.format("%d-%d", firstRevisionOfBatch, replicationResult.getRevisionTo()));
            }

            NatsMessage message = NatsMessage.builder()
                    .subject(subject)
                    .data(messageBody)
                    .headers(headers)
                    .build();
            messages.add(message);
        }

        return messages;
    }

    @NotNull
    private static String convertToXml(@NotNull ReplicationResult replicationResult) {
        // The whole result is serialized and then stripped of dateFrom, config,
        // targetDepartmentsForFiltering and additionalDepartmentsRevisions, so these fields never
        // reach consumers, whose reader keeps the values a new result is made with.
        XMLValue xmlValue = new XMLValue(XMLConverter.INSTANCE.getDocument(ReplicationResult.class,
                replicationResult).getRootElement());
        xmlValue.tryDeleteProperty("dateFrom");
        xmlValue.tryDeleteProperty("config");
        xmlValue.tryDeleteProperty("targetDepartmentsForFiltering");
        xmlValue.tryDeleteProperty("additionalDepartmentsRevisions");

        String xml = xmlValue.getXml();

        return xml;
    }

    /**
     * The stream check runs first, so a missing stream fails before anything is sent. Messages are
     * published synchronously in list order, and a non-empty ack error stops at that message;
     * messages acknowledged before it stay in the stream.
     */
    private static void publishMessages(@NotNull List<NatsMessage> messages) throws JetStreamApiException, IOException {
        RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();

        JetStream js = RestoServiceLocator.get(NatsConnectionManager.class).getJetStream();

        for (NatsMessage message : messages) {
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Publishing NATS message. Subject: %s, headers: %s", message.getSubject(),
                        message.getHeaders());
            }

            PublishAck ack = js.publish(message);

            String error = ack.getError();
            if (error != null && !error.isEmpty()) {
                throw RestoException.format("NATS publish failed. Error: %s, Subject: %s, Message headers: %s", error,
                        message.getSubject(), message.getHeaders());
            }
        }
    }

    /**
     * Any existing object under the same formatted guid is deleted first, and a failed delete is
     * only trace-logged, so a missing object does not stop the put. Failures of put itself
     * propagate to the caller.
     */
    public void putToObjectStoreByGuid(@NotNull Guid guid, @NotNull byte[] data) throws Exception {
        String guidStr = guid.format();
        ObjectStore objectStore = RestoServiceLocator.get(NatsConnectionManager.class).getObjectStore();

        try {
            objectStore.delete(guidStr);
        } catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace.format(e, "Object with id '%s' cannot be removed from NATS ObjectStore.", guidStr);
            }
        }

        objectStore.put(guidStr, data);
    }

    /**
     * Detects, if there is a fitting snapshot message stored in NATS.
     * It is a message in the target stream that is considered valid for reuse.
     * Reuse is allowed, if and only if the first message of the subject is stored
     * in NATS for no longer than <strong>GRACE_PERIOD_SNAPSHOT</strong> time (one day).
     * @return true, if there is a fitting snapshot to reuse. False otherwise.
     * @throws Exception If got an error reading from NATS.
     */
    public boolean checkCanReuseSnapshotMessage(@NotNull String streamName, @NotNull String subject) throws Exception {
        JetStreamSubscription subscription = null;
        try {
            // Headers-only delivery with no acks is enough here, since only the message metadata
            // timestamp is read.
            subscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                    .streamName(streamName)
                    .subject(subject)
                    .ackPolicy(AckPolicy.None)
                    .headersOnly(true)
                    .create();

            RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();
            // Fetches at most one message, waiting up to MIDDLE_FETCH_TIMEOUT; an empty result
            // means no reusable snapshot.
            List<Message> messages = subscription.fetch(1, PushReplicationCommon.MIDDLE_FETCH_TIMEOUT);
            if (messages.isEmpty()) {
                LOG.info.format("Nats stream has no messages. Stream: %s, subject: %s.", streamName, subject);
                return false;
            }

            ZonedDateTime firstMessageTimestamp = messages.get(0).metaData().timestamp();
            Duration timeDifference = Duration.between(firstMessageTimestamp, ZonedDateTime.now());

            // Inclusive comparison: a message stored 23 hours ago allows reuse, one stored 25
            // hours ago does not.
            return timeDifference.compareTo(GRACE_PERIOD_SNAPSHOT) <= 0;
        } finally {
            // The subscription is released on every path, including the early empty return and any
            // exception from fetch.
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }
}
