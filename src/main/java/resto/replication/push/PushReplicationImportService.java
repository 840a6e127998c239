/*
 * Imports replicated entity changes from NATS JetStream streams into the local database, either as
 * a continuous delta feed or as a one-off snapshot. pullDelta and pullSnapshot each open a pull
 * subscription at a start sequence worked out by getDeltaSequenceId or getSequenceId. They drop
 * messages at or below the revision already known locally, and check each remaining message
 * against the previous one with assertMessagesWithoutGap. They decode message bodies with
 * deserializeReplicationResult, merge a finished batch with concatReplicationResults, and hand it
 * to doImport. doImport fetches image blobs from the object store, runs the importer in one
 * transaction and records the reached revision and delta sequence in the push replication state.
 * The next call reads that state back to choose where to resume.
 */
package resto.replication.push;

import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.DeliverPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.images.SavedImageUtil;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.replication.DataReplicator;
import resto.replication.ImportEntitiesInClosedPeriodException;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationHelper;
import resto.replication.ReplicationPreloadRequiredException;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.ReplicationType;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.dao.ReplicationDao;
import resto.replication.importer.CompositeDataImporter;
import resto.utils.log4j.RestoLogger;

public class PushReplicationImportService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds image bytes keyed by entity id for the current thread only while doImport's
     * transaction body runs; the finally block in that body removes it, so the map never outlives
     * one import attempt.
     */
    private static final ThreadLocal<Map<Guid, byte[]>> IMAGES_DATA_TH = new ThreadLocal<>();

    /**
     * Runs until the thread is interrupted or the consumer reports stopped, importing each
     * replication batch as soon as its end-of-batch message arrives. Messages are collected one by
     * one and decoded only when the batch is complete. An exception from any check or import
     * leaves the loop, and the finally block still unsubscribes.
     */
    public void pullDelta(@NotNull String streamName, @NotNull String subject, @NotNull PushReplicationConsumer consumer) throws Exception {
        RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();
        DeliverPolicy deliverPolicy = DeliverPolicy.ByStartSequence;
        // Resumes right after the last imported delta message when the saved sequence still checks
        // out, and otherwise falls back to a scan of the stream for the first newer revision.
        long sequenceId = getDeltaSequenceId(streamName, subject);
        LOG.info.format("Pull subscription will be created for ephemeral consumer. Stream: %s, subject: %s, deliveryPolicy: %s, " +
                        "startSequence: %s", streamName, subject, deliverPolicy, sequenceId);
        JetStreamSubscription natsSubscription = null;
        try {
            natsSubscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                    .streamName(streamName)
                    .subject(subject)
                    .ackPolicy(AckPolicy.None)
                    .deliverPolicy(deliverPolicy)
                    .sequenceId(sequenceId)
                    .create();
            // Computed once per call, so messages at or below this revision are dropped only until
            // the first newer one appears.
            int knownRevision = getLastKnowRevision();
            boolean oldMessagesSkipped = false;
            int minSkippedRevision = -1;
            int maxSkippedRevision = -1;

            // Fetching one message per call keeps the subscription from pulling past a batch
            // boundary. The stream and consumer checks also run before every single message.
            int batchSize = 1;
            List<Message> messagesOfReplicationBatch = new ArrayList<>();
            int revisionFrom = -1;
            int totalMessagesRead = 0;
            int nextLogCheckpoint = 1000;
            String revisionHeader = null;

            // Both stop conditions are checked only between fetches, so a fetch that is already
            // waiting can block for up to LONG_FETCH_TIMEOUT before the loop sees them.
            while (!Thread.currentThread().isInterrupted() && !consumer.isStopped()) {
                RestoServiceLocator.get(NatsConnectionManager.class).assertStreamsExist();
                RestoServiceLocator.get(NatsConnectionManager.class).assertConsumerExists(streamName,
                        natsSubscription.getConsumerName());
                List<Message> messages = natsSubscription.fetch(batchSize, PushReplicationCommon.LONG_FETCH_TIMEOUT);

                for (Message msg : messages) {
                    // The header is remembered even for skipped messages, so the first kept
                    // message is checked against the last skipped one. For example, with known
                    // revision 10 and a stream holding the final message of revision 10, the next
                    // message must be number 1 of a higher revision.
                    String previousRevisionHeader = revisionHeader;
                    revisionHeader = msg.getHeaders().getFirst("Revision");
                    int msgRevision = PushReplicationCommon.parseRevision(revisionHeader);

                    // Once oldMessagesSkipped is true, later messages are never skipped, even if
                    // their revision is lower; the ordering check below handles those.
                    if (!oldMessagesSkipped && msgRevision <= knownRevision) {
                        if (minSkippedRevision == -1) {
                            minSkippedRevision = msgRevision;
                        }
                        maxSkippedRevision = msgRevision;
                        continue;
                    } else if (!oldMessagesSkipped && minSkippedRevision > -1) {
                        LOG.info.format("Entities of revisions %d-%d were skipped. Stream: %s, subject: %s.", minSkippedRevision,
                                maxSkippedRevision, streamName, subject);
                    }
                    // Reached for the first kept message as well, right after the skipped range
                    // (if any) has been logged once.
                    oldMessagesSkipped = true;

                    assertMessagesWithoutGap(revisionHeader, previousRevisionHeader, msg, streamName, msgRevision);

                    messagesOfReplicationBatch.add(msg);
                    totalMessagesRead++;
                    if (totalMessagesRead >= nextLogCheckpoint) {
                        LOG.info.format("Messages read: %d. Stream: '%s', subject: '%s'", totalMessagesRead, streamName, subject);
                        nextLogCheckpoint += 1000;
                    }

                    // Marks the first revision of the batch under construction; it is reset to -1
                    // after each import, so the next kept message starts a new range.
                    if (revisionFrom == -1) {
                        revisionFrom = msgRevision;
                    }
                    // Only the presence of this header matters, not its value. Until it appears,
                    // messages keep accumulating across fetches.
                    boolean endOfReplicationBatch = msg.getHeaders().getFirst("End-Of-Replication-Batch") != null;
                    if (endOfReplicationBatch) {
                        List<ReplicationResult> results = new ArrayList<>();
                        for (Message msgOfBatch : messagesOfReplicationBatch) {
                            ReplicationResult replicationResult = deserializeReplicationResult(msgOfBatch);
                            replicationResult.setPushReplicationType(ReplicationType.DELTA);
                            results.add(replicationResult);
                        }
                        // The revision range runs from the first kept message to the revision of
                        // the end-of-batch message. For example, messages of revisions 11, 11, 12
                        // produce one merged result covering 11 to 12.
                        ReplicationResult totalResult = concatReplicationResults(results, revisionFrom, msgRevision,
                                PushReplicationCommon.DELTA_REPLICATION_CONFIG);
                        LOG.info.format("Saving entities from delta. Total messages read: %d. Revision range: %d - %d, stream: '%s', subject: '%s'",
                                totalMessagesRead, revisionFrom, msgRevision, streamName, subject);
                        // Passing this message's stream sequence stores it as the delta resume
                        // point, in the same transaction as the entities, so the next start begins
                        // right after it.
                        doImport(totalResult, msg.metaData().streamSequence());
                        LOG.info.format("Entities from delta successfully saved. Revision range: %d - %d. Stream: '%s', subject: '%s'",
                                revisionFrom, msgRevision, streamName, subject);
                        // All batch-local counters are reset so the next batch is logged and
                        // ranged on its own, while oldMessagesSkipped and revisionHeader carry
                        // over and keep the gap check running across batches.
                        messagesOfReplicationBatch.clear();
                        revisionFrom = -1;
                        totalMessagesRead = 0;
                        nextLogCheckpoint = 1000;
                    }
                }
            }
        } finally {
            // The subscription is ephemeral; unsubscribing here also happens when an import or a
            // gap check throws.
            if (natsSubscription != null) {
                natsSubscription.unsubscribe();
            }
        }
    }

    /**
     * Reads the snapshot stream from the first message newer than the known revision until an
     * end-of-batch message is seen. It then imports everything read as one result ranged up to the
     * revision reported in the snapshot response. It returns after that single import, or returns
     * without importing when interrupted or stopped first.
     */
    public void pullSnapshot(@NotNull String streamName, @NotNull String subject, @NotNull PushReplicationSnapshot response, @NotNull PushReplicationConsumer consumer)
            throws Exception {
        DeliverPolicy deliverPolicy = DeliverPolicy.ByStartSequence;
        // Unlike the delta path, there is no saved sequence to trust here, so the start is always
        // found by scanning revision headers.
        long sequenceId = getSequenceId(streamName, subject);
        LOG.info.format("Pull subscription will be created for ephemeral consumer. Stream: %s, subject: %s, deliveryPolicy: %s, " +
                        "startSequence: %s", streamName, subject, deliverPolicy, sequenceId);
        JetStreamSubscription natsSubscription = null;
        try {
            natsSubscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                    .streamName(streamName)
                    .subject(subject)
                    .ackPolicy(AckPolicy.None)
                    .deliverPolicy(deliverPolicy)
                    .sequenceId(sequenceId)
                    .create();
            boolean oldMessagesSkipped = false;
            int minSkippedRevision = -1;
            int maxSkippedRevision = -1;
            // Fetches up to 100 messages at a time because the whole snapshot is held in memory
            // and imported together rather than per batch.
            int batchSize = 100;
            List<ReplicationResult> results = new ArrayList<>();
            boolean lastMessageFound = false;
            int revisionFrom = -1;
            int knownRevision = getLastKnowRevision();
            int totalMessagesRead = 0;
            int nextLogCheckpoint = 1000;
            String revisionHeader = null;
            while (!Thread.currentThread().isInterrupted() && !consumer.isStopped()) {
                List<Message> messages = natsSubscription.fetch(batchSize, PushReplicationCommon.LONG_FETCH_TIMEOUT);
                for (Message msg : messages) {
                    String previousRevisionHeader = revisionHeader;
                    revisionHeader = msg.getHeaders().getFirst("Revision");
                    int msgRevision = PushReplicationCommon.parseRevision(revisionHeader);

                    // Old revisions are skipped exactly as in pullDelta. If every message is
                    // skipped and the stream then runs dry, results stays empty and the call fails
                    // below.
                    if (!oldMessagesSkipped && msgRevision <= knownRevision) {
                        if (minSkippedRevision == -1) {
                            minSkippedRevision = msgRevision;
                        }
                        maxSkippedRevision = msgRevision;
                        continue;
                    } else if (!oldMessagesSkipped && minSkippedRevision > -1) {
                        LOG.info.format("Entities of revisions %d-%d were skipped. Stream: %s, subject: %s.", minSkippedRevision,
                                maxSkippedRevision, streamName, subject);
                    }
                    oldMessagesSkipped = true;

                    // Set only for the first kept message, so the imported range starts at the
                    // lowest new revision read.
                    if (revisionFrom == -1) {
                        revisionFrom = msgRevision;
                    }

                    assertMessagesWithoutGap(revisionHeader, previousRevisionHeader, msg, streamName, msgRevision);

                    // Unlike the delta path, each message is decoded immediately, since all of
                    // them end up in one merged result.
                    ReplicationResult replicationResult = deserializeReplicationResult(msg);
                    replicationResult.setPushReplicationType(ReplicationType.SNAPSHOT);
                    results.add(replicationResult);

                    totalMessagesRead++;
                    if (totalMessagesRead >= nextLogCheckpoint) {
                        LOG.info.format("Messages read: %d. Stream: '%s', subject: '%s'", totalMessagesRead, streamName, subject);
                        nextLogCheckpoint += 1000;
                    }

                    // The whole fetched list is still processed after the end marker; the flag
                    // only decides what happens once the list is done.
                    boolean endOfReplicationBatch = msg.getHeaders().getFirst("End-Of-Replication-Batch") != null;
                    if (endOfReplicationBatch) {
                        lastMessageFound = true;
                    }
                }

                // Keeps reading while messages arrive and no end marker has been seen. An empty
                // fetch or a found marker falls through to the checks below.
                if (!lastMessageFound && !messages.isEmpty()) {
                    continue;
                }

                // An empty fetch after nothing usable was read means the snapshot produced no new
                // data within the fetch timeout.
                if (results.isEmpty()) {
                    throw RestoException.format("No messages fetched from snapshot within %s seconds. Stream: %s, subject: %s",
                            PushReplicationCommon.LONG_FETCH_TIMEOUT.getSeconds(), streamName, subject);
                }
                // Data was read but the stream ran dry before any end-of-batch message, so the
                // snapshot is incomplete and nothing is imported.
                if (!lastMessageFound) {
                    throw RestoException.format("Final message of revision %d not found in snapshot. Stream: %s, subject: %s",
                            response.getLastPublishedChainRevision(), streamName, subject);
                }

                // The upper bound comes from the snapshot response instead of the last message's
                // revision.
                ReplicationResult totalResult = concatReplicationResults(results, revisionFrom, response.getLastPublishedChainRevision(),
                        PushReplicationCommon.SNAPSHOT_REPLICATION_CONFIG);
                LOG.info.format("Saving entities from snapshot. Total messages read: %d. Revision range: %d - %d. Stream: '%s', subject: '%s'",
                        totalMessagesRead, revisionFrom, response.getLastPublishedChainRevision(), streamName, subject);
                // No sequence id is passed, so the stored delta sequence is left as it was, while
                // the last push revision is still set to the snapshot's upper bound.
                doImport(totalResult, null);
                LOG.info.format("Entities from snapshot successfully saved. Revision range: %d - %d. Stream: '%s', subject: '%s'",
                        revisionFrom, response.getLastPublishedChainRevision(), streamName, subject);
                return;
            }
        } finally {
            if (natsSubscription != null) {
                natsSubscription.unsubscribe();
            }
        }
    }

    /**
     * Trusts the saved delta sequence only when the message stored there is still in the stream at
     * exactly that sequence, carries the known push revision and is a final message. For example,
     * with saved sequence 500 holding the final message of revision 42 and a known revision of 42,
     * it returns 501. Any mismatch falls back to getSequenceId.
     */
    private long getDeltaSequenceId(@NotNull String streamName, @NotNull String subject) throws Exception {
        PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState();
        long savedSequenceId = pushReplicationState.getSequenceIdDelta();
        int knownRevision = pushReplicationState.getLastPushDeltaRevision();

        // A saved sequence of zero or less means no delta batch has been recorded yet, so there is
        // nothing to validate.
        if (savedSequenceId > 0) {
            JetStreamSubscription natsSubscription = null;
            try {
                natsSubscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                        .streamName(streamName)
                        .subject(subject)
                        .ackPolicy(AckPolicy.None)
                        .deliverPolicy(DeliverPolicy.ByStartSequence)
                        .sequenceId(savedSequenceId)
                        .create();
                // One message is enough, because only the message at the saved sequence is
                // inspected.
                List<Message> messages = natsSubscription.fetch(1, PushReplicationCommon.LONG_FETCH_TIMEOUT);
                if (messages.isEmpty()) {
                    LOG.warn.format("No messages found at saved sequenceId '%d' in stream '%s'. Re-evaluating sequenceId.", savedSequenceId, streamName);
                    return getSequenceId(streamName, subject);
                }
                Message msg = messages.get(0);
                // A start by sequence delivers the next message still stored, so a different
                // sequence number means the saved message is gone.
                if (msg.metaData().streamSequence() != savedSequenceId) {
                    LOG.warn.format("No messages found at saved sequenceId '%d' in stream '%s'. Re-evaluating sequenceId.", savedSequenceId, streamName);
                    return getSequenceId(streamName, subject);
                }
                String revisionHeader = msg.getHeaders().getFirst("Revision");
                // Compares against the push state's own revision, not getLastKnowRevision, because
                // the saved sequence was written together with that revision in doImport.
                if (PushReplicationCommon.parseRevision(revisionHeader) != knownRevision || !revisionHeader.contains("final")) {
                    LOG.warn.format("Message at saved sequenceId '%d' in stream '%s' has revision different from known revision or " +
                                    "it is not final message revision. Message revision header: '%s', known revision '%d'. " +
                                    "Re-evaluating sequenceId.", savedSequenceId, streamName, revisionHeader, knownRevision);
                    return getSequenceId(streamName, subject);
                }

                // The saved message is the last one already imported, so reading starts just after
                // it.
                return savedSequenceId + 1;
            } finally {
                if (natsSubscription != null) {
                    natsSubscription.unsubscribe();
                }
            }
        } else {
            return getSequenceId(streamName, subject);
        }
    }

    // Returns the sequence of the first message newer than the known revision, or the position after the last message
    private static long getSequenceId(@NotNull String streamName, @NotNull String subject) throws Exception {
        // Uses the higher of the classic and push revisions, so entities already brought in by
        // classic replication are not fetched again.
        int knownRevision = getLastKnowRevision();
        JetStreamSubscription natsSubscription = null;
        try {
            // A headers-only subscription reads revisions without transferring message bodies.
            natsSubscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                    .streamName(streamName)
                    .subject(subject)
                    .ackPolicy(AckPolicy.None)
                    .headersOnly(true)
                    .create();
            // Tracks the sequence of the last header seen. If the stream ends without a newer
            // revision, one past it is returned, so an empty stream gives 1.
            long lastSequenceId = 0;
            while (true) {
                // Reads up to 1000 headers per fetch. The loop ends only on an empty fetch or on
                // the first revision above the known one.
                List<Message> messages = natsSubscription.fetch(1000, PushReplicationCommon.MIDDLE_FETCH_TIMEOUT);
                if (messages.isEmpty()) {
                    return lastSequenceId + 1;
                }

                for (Message msg : messages) {
                    String revisionHeader = msg.getHeaders().getFirst("Revision");
                    int msgRevision = PushReplicationCommon.parseRevision(revisionHeader);
                    lastSequenceId = msg.metaData().streamSequence();

                    // Returns at the first newer message, so the subscriber starts exactly on it
                    // and the earlier messages are never read again.
                    if (msgRevision > knownRevision) {
                        return lastSequenceId;
                    }
                }
            }
        } finally {
            if (natsSubscription != null) {
                natsSubscription.unsubscribe();
            }
        }
    }

    /**
     * Throws when the current message does not follow the previous one within the numbered
     * messages of a revision, where a header containing "final" marks the last message of its
     * revision. For example, after revision 5 number 3 final, revision 6 number 1 passes. After
     * revision 5 number 2 not final, revision 6 number 1 fails. After revision 6 number 1,
     * revision 6 number 3 fails as a missing message.
     */
    private static void assertMessagesWithoutGap(@NotNull String revisionHeader, @Nullable String previousRevisionHeader,
                                                 @NotNull Message currentMsg, @NotNull String streamName, int currentRevision) {
        int numberInBatch = PushReplicationCommon.parseNumberInBatch(revisionHeader);

        // With no previous header this is the first message read by the subscription, so it must
        // open a revision.
        if (previousRevisionHeader == null) {
            if (numberInBatch != 1) {
                throw RestoException.format("First message number of revision batch is not equal to 1. Stream: %s, revision header: %s, " +
                        "SequenceId: %d.", streamName, revisionHeader, currentMsg.metaData().streamSequence());
            }
            return;
        }

        int previousNumberInBatch = PushReplicationCommon.parseNumberInBatch(previousRevisionHeader);
        int previousRevision = PushReplicationCommon.parseRevision(previousRevisionHeader);
        boolean previousRevisionIsFinal = previousRevisionHeader.contains("final");

        // A message opening a revision after a final message only has to carry a higher revision,
        // so revision numbers may jump, for example from 5 to 9.
        if (numberInBatch == 1) {
            if (previousRevisionIsFinal && previousRevision >= currentRevision) {
                throw RestoException.format("Previous message revision more or equal to current message revision. Stream: %s, previous revision " +
                                "header: %s, current revision header: %s, current SequenceId: %d.", streamName, previousRevisionHeader, revisionHeader,
                        currentMsg.metaData().streamSequence());
            } else if (!previousRevisionIsFinal && previousRevision != currentRevision) {
                throw RestoException.format("Previous revision has no final message. Stream: %s, previous revision " +
                                "header: %s, current revision header: %s, current SequenceId: %d.", streamName, previousRevisionHeader, revisionHeader,
                        currentMsg.metaData().streamSequence());
            }
        } else {
            // A continuation message must belong to the same revision as its predecessor. The
            // error text depends on whether the previous revision was already closed by its final
            // message.
            if (previousRevision != currentRevision) {
                if (previousRevisionIsFinal) {
                    throw RestoException.format("One or more messages of current revision is not found in the stream. Stream: %s, previous revision " +
                                    "header: %s, current revision header: %s, current SequenceId: %d.", streamName, previousRevisionHeader, revisionHeader,
                            currentMsg.metaData().streamSequence());
                } else {
                    throw RestoException.format("More than one messages are absent in the stream. Stream: %s, previous revision " +
                                    "header: %s, current revision header: %s, current SequenceId: %d.", streamName, previousRevisionHeader, revisionHeader,
                            currentMsg.metaData().streamSequence());
                }
            }

            // Within one revision the numbers must rise by exactly one, so a repeated number fails
            // here as well.
            if (previousNumberInBatch + 1 != numberInBatch) {
                throw RestoException.format("One or more messages of current revision is not found in the stream. Stream: %s, previous revision " +
                                "header: %s, current revision header: %s, current SequenceId: %d.", streamName, previousRevisionHeader, revisionHeader,
                        currentMsg.metaData().streamSequence());
            }
        }
    }

    /**
     * Bodies marked with a gzip Content-Encoding header are decompressed first, and any other
     * value or a missing header is read as plain UTF-8. The text is then parsed as XML into a
     * ReplicationResult.
     */
    @NotNull
    private static ReplicationResult deserializeReplicationResult(@NotNull Message msg) throws Exception {
        String contentEncoding = msg.getHeaders().getFirst("Content-Encoding");
        String content;
        byte[] messageBody = msg.getData();

        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            try (GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(messageBody));
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                // GZIPInputStream.read returns -1 at the end of the data, which ends the copy
                // loop.
                while ((len = gzipIn.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                content = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
        } else {
            content = new String(messageBody, StandardCharsets.UTF_8);
        }
        return XMLConverter.INSTANCE.fromXmlString(ReplicationResult.class, content);
    }

    /**
     * Merges several decoded results into the first of them, keeping one update item per entity
     * id. The list must not be empty, since its first element is reused and mutated. The target
     * node, department filters, model change set and config are then set on that merged result.
     */
    @NotNull
    private static ReplicationResult concatReplicationResults(@NotNull List<ReplicationResult> replicationResults, int revisionFrom,
                                                              int revisionTo, @NotNull ReplicationConfig config) {
        // LinkedHashMap keeps each id at the position where it was first seen, even when a later
        // put replaces the item. So for items A rev 3, B rev 1, A rev 5 the result is A rev 5 then
        // B rev 1. On equal revisions the earlier item wins.
        Map<Guid, EntitiesUpdateItem> uniqueUpdateItems = new LinkedHashMap<>();
        for (ReplicationResult result : replicationResults) {
            for (EntitiesUpdateItem item : result.getUpdateItems()) {
                EntitiesUpdateItem existing = uniqueUpdateItems.get(item.getId());
                if (existing == null || item.getRevision() > existing.getRevision()) {
                    uniqueUpdateItems.put(item.getId(), item);
                }
            }
        }
        List<EntitiesUpdateItem> updateItems = new ArrayList<>(uniqueUpdateItems.values());

        Map<Guid, EntitiesUpdateItem> uniqueMissingReferencedItems = new LinkedHashMap<>();
        for (ReplicationResult result : replicationResults) {
            // Results without missing referenced items are skipped, and these items are merged by
            // id and revision the same way as the update items.
            if (result.getMissingReferencedItems() == null) continue;
            for (EntitiesUpdateItem item : result.getMissingReferencedItems()) {
                EntitiesUpdateItem existing = uniqueMissingReferencedItems.get(item.getId());
                if (existing == null || item.getRevision() > existing.getRevision()) {
                    uniqueMissingReferencedItems.put(item.getId(), item);
                }
            }
        }
        List<EntitiesUpdateItem> missingReferencedItems = new ArrayList<>(uniqueMissingReferencedItems.values());

        // The first result carries over its remaining fields, such as the source of its
        // source-target pair, to the merged result.
        ReplicationResult replicationResult = replicationResults.get(0);
        replicationResult.setRevisionFrom(revisionFrom);
        replicationResult.setRevisionTo(revisionTo);
        replicationResult.setReplicationConfig(config);
        replicationResult.setUpdateItems(updateItems);
        // An empty merge leaves the first result's own value in place.
        if (!missingReferencedItems.isEmpty()) {
            replicationResult.setMissingReferencedItems(missingReferencedItems);
        }
        // The current node becomes the target, so the importer treats this server as the receiver.
        ServerNode currentNode = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();
        replicationResult.getSourceTargetPair().setTarget(currentNode);
        // For a call-center department, the department ids from the stored revision map plus its
        // own id are added to the filtering set, so items addressed to any of them are kept.
        if (currentNode.getRmsDepartment() != null && currentNode.getRmsDepartment().isCallCenter()) {
            ReplicationState replicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
            Map<Guid, Integer> slaveDepartmentsRevisionMap = replicationState.getDepartmentRevisionMap(currentNode.getRmsDepartment().getId(), false);
            if (slaveDepartmentsRevisionMap != null) {
                slaveDepartmentsRevisionMap.keySet().forEach(replicationResult.getTargetDepartmentsForFilteringRaw()::add);
            }
            replicationResult.getTargetDepartmentsForFilteringRaw().add(currentNode.getRmsDepartment().getId());
        }
        // The config's push classes are refreshed after the config is attached, so the refresh
        // acts on the config this import uses.
        replicationResult.setModelChangeSet(RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet());
        replicationResult.getReplicationConfig().refreshPushClasses();
        return replicationResult;
    }

    /**
     * Imports non-image entities first and saved images second inside one transaction, then
     * records the reached revision and, for deltas, the stream sequence in the same transaction.
     * The loop retries the whole transaction after the two recoverable exceptions, enriching the
     * result each time, and any other exception propagates.
     */
    private void doImport(@NotNull ReplicationResult replicationResult, @Nullable Long sequenceId) throws Exception {
        // Image blobs are downloaded once, before the retry loop, so retries never fetch them
        // again from the object store.
        Map<Guid, byte[]> imagesMap = importImages(replicationResult);
        List<EntitiesUpdateItem> imageItems = replicationResult.getUpdateItems().stream()
                .filter(i -> SavedImage.class.getSimpleName().equals(i.getType()))
                .filter(i -> !i.isDeleted())
                .collect(Collectors.toList());
        // The image items removed here are the same instances collected from this list just above.
        // Deleted images stay with the other items.
        List<EntitiesUpdateItem> filteredItems = new ArrayList<>(replicationResult.getUpdateItems());
        filteredItems.removeAll(imageItems);
        while (true) {
            try {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    try {
                        // Set at the start of every attempt, because the finally block below
                        // clears it after each one.
                        IMAGES_DATA_TH.set(imagesMap);
                        // Both branches replace the result's update items, so after a run the
                        // result holds whichever list was imported last. Each retry sets the lists
                        // again before importing.
                        if (!filteredItems.isEmpty()) {
                            replicationResult.setUpdateItems(filteredItems);
                            RestoServiceLocator.get(CompositeDataImporter.class).importEntities(replicationResult);
                        }
                        if (!imageItems.isEmpty()) {
                            replicationResult.setUpdateItems(imageItems);
                            RestoServiceLocator.get(CompositeDataImporter.class).importEntities(replicationResult);
                        }

                        // Writing the revision inside the transaction means the stored revision
                        // advances only if the entities commit too.
                        PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class)
                                .getOrCreatePushReplicationState();
                        pushReplicationState.setLastPushDeltaRevision(replicationResult.getRevisionTo());
                        // Snapshots pass null, so only delta imports move the saved resume
                        // sequence.
                        if (sequenceId != null) {
                            pushReplicationState.setSequenceIdDelta(sequenceId);
                        }
                    } finally {
                        IMAGES_DATA_TH.remove();
                    }
                });
                return;
            } catch (ReplicationPreloadRequiredException ex) {
                // The entities reported as needed are loaded from the database and attached, and
                // the next pass repeats the import with them.
                replicationResult.setLoadedEntities(Objects.requireNonNull(ReplicationHelper.loadEntitiesFromDb(ex)));
            } catch (ImportEntitiesInClosedPeriodException ex) {
                // The database is checked for the entities the importer flagged, and the checked
                // flag is set so the next pass can proceed instead of raising the same exception
                // again.
                ReplicationHelper.checkEntitiesInDb(ex.getDbMightContainInClosedPeriod());
                LOG.debug.format("Restarting replication import after entities id check in DB");
                replicationResult.setAlreadyCheckedEntitiesInDb(true);
            }
        }
    }

    /**
     * Gives the image bytes of the import running on the calling thread. It only holds a map while
     * doImport's transaction body runs on that thread.
     */
    @NotNull
    Map<Guid, byte[]> getImagesData() {
        return IMAGES_DATA_TH.get();
    }

    /**
     * Collects the bytes of every non-deleted saved image in the result, keyed by entity id. Each
     * blob goes through SavedImageUtil.checkSize before it is kept, so an exception there stops
     * the import before any transaction starts.
     */
    @NotNull
    private Map<Guid, byte[]> importImages(@NotNull ReplicationResult replicationResult) throws Exception {
        Map<Guid, byte[]> result = new HashMap<>();
        List<Guid> updatedImages = replicationResult.getUpdateItems().stream()
                .filter(i -> SavedImage.class.getSimpleName().equals(i.getType()))
                .filter(i -> !i.isDeleted())
                .map(EntitiesUpdateItem::getId)
                .collect(Collectors.toList());
        for (Guid imageId : updatedImages) {
            byte[] imageData = getFromObjectStoreByGuid(imageId);
            SavedImageUtil.checkSize(imageData);
            result.put(imageId, imageData);
        }
        return result;
    }

    @NotNull
    private byte[] getFromObjectStoreByGuid(@NotNull Guid guid) throws Exception {
        // Reads the object store entry named by the formatted id into memory.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        RestoServiceLocator.get(NatsConnectionManager.class).getObjectStore().get(guid.format(), os);
        return os.toByteArray();
    }

    /**
     * Tells whether the delta stream still holds the final message of the last imported push
     * revision. A false answer, including for a stored revision of -1, leads the caller's logged
     * flow toward a snapshot. The scan reads headers only, 1000 at a time, until a match or an
     * empty fetch.
     */
    public boolean isMessageWithLastPulledRevisionPresentInDeltaStream(@NotNull String streamName, @NotNull String subject) throws Exception {
        int lastFetchedPushReplicationRevision = RestoServiceLocator.get(ReplicationDao.class)
                .getOrCreatePushReplicationState().getLastPushDeltaRevision();
        if (lastFetchedPushReplicationRevision == -1) {
            LOG.info.format("Last known revision -1. Snapshot will be requested.");
            return false;
        }
        JetStreamSubscription natsSubscription = null;
        try {
            natsSubscription = RestoServiceLocator.get(NatsConnectionManager.class).subscription()
                    .streamName(streamName)
                    .subject(subject)
                    .ackPolicy(AckPolicy.None)
                    .headersOnly(true)
                    .create();

            boolean found = false;
            // The inner break only leaves the for loop; the while condition then ends the scan
            // once found is set.
            while (!found) {
                List<Message> messages = natsSubscription.fetch(1000, PushReplicationCommon.MIDDLE_FETCH_TIMEOUT);
                if (messages.isEmpty()) {
                    break;
                }
                for (Message msg : messages) {
                    String revisionHeader = msg.getHeaders().getFirst("Revision");
                    // Only messages marked final count, so a revision whose last message is
                    // missing is never treated as present.
                    if (revisionHeader.contains("final")) {
                        int revision = PushReplicationCommon.parseRevision(revisionHeader);
                        if (revision == lastFetchedPushReplicationRevision) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                LOG.warn.format("Last known revision %d not found in stream. Snapshot will be requested. Stream: %s, subject: %s",
                        lastFetchedPushReplicationRevision, streamName, subject);
            }
            return found;
        } finally {
            if (natsSubscription != null) {
                natsSubscription.unsubscribe();
            }
        }
    }

    /**
     * Returns the highest revision already applied to this node. This is the classic replication
     * revision recorded for the first source-target pair targeting the current node, when it
     * exceeds the push delta revision, and the push delta revision in every other case.
     */
    public static int getLastKnowRevision() {
        PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState();
        ReplicationState replicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
        ServerNode currentNode = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();

        // The first entry whose target equals the current node decides the result, and later
        // entries for the same target are not looked at.
        for (Map.Entry<SourceTargetPair, Integer> entry : replicationState.getLastRevisions().entrySet()) {
            Integer classicReplicationRevision = entry.getValue();
            // Entries without a recorded revision are skipped, so they cannot decide the result.
            if (classicReplicationRevision == null) {
                continue;
            }
            SourceTargetPair sourceTargetPair = entry.getKey();
            ServerNode target = sourceTargetPair.getTarget();
            if (target.equals(currentNode)) {
                if (classicReplicationRevision > pushReplicationState.getLastPushDeltaRevision()) {
                    LOG.info.format("Last known revision of classic replication is more than last known revision of push replication. Using" +
                                    " last known revision of classic replication. Classic replication last revision: %d, " +
                                    "push replication last revision: %d.",
                            classicReplicationRevision, pushReplicationState.getLastPushDeltaRevision());
                    return classicReplicationRevision;
                } else {
                    return pushReplicationState.getLastPushDeltaRevision();
                }
            }
        }
        // When no classic entry targets this node, only the push revision counts, which is -1 when
        // nothing has been pulled yet, as the check in
        // isMessageWithLastPulledRevisionPresentInDeltaStream expects.
        return pushReplicationState.getLastPushDeltaRevision();
    }
}
