/*
 * Queue of messages for the device agents. Server code puts a message for an agent with a callback;
 * the agent takes its queued messages with its next request and later posts each message's result,
 * which is handed to the callback. A message whose result has not come within its timeout fails
 * its callback.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import resto.db.Guid;
import resto.utils.log4j.RestoLogger;

/**
 * One shared instance holds two maps. The first keeps the messages each agent has not yet taken.
 * The second tracks each message from the time it is put until its result arrives or it expires.
 */
public final class AgentQueue implements AgentRequestVisitor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The timeout counts from the moment the message is put, not from when the agent takes it, so
     * time the message spends waiting in the queue uses it up.
     */
    private static final int DEFAULT_TIMEOUT_SEC = 60;
    private static final AgentQueue INSTANCE = new AgentQueue();

    /**
     * A queue is created on the first put for an agent; after that, messages leave it only by
     * being taken or by expiring.
     */
    private final Map<Guid, Queue<AgentMessage<?>>> messagesByAgent = new ConcurrentHashMap<>();
    /**
     * An entry leaves this map only through postResult or failExpired, whichever removes it first.
     * Because of that, this class gives each callback at most one outcome.
     */
    private final Map<Guid, PendingMessage> pendingMessages = new ConcurrentHashMap<>();

    private AgentQueue() {
    }

    public static AgentQueue getInstance() {
        return INSTANCE;
    }

    public <T extends AgentOkResult> void putTask(Guid agentId, AgentMessage<T> message, Callback<? super T> callback) {
        putTaskWithTimeout(agentId, message, callback, DEFAULT_TIMEOUT_SEC);
    }

    public <T extends AgentOkResult> void putTaskWithTimeout(Guid agentId, AgentMessage<T> message,
                                                             Callback<? super T> callback, int timeoutSec) {
        // There is no timer: expired messages are failed only here and in takeMessages. A result
        // posted after the deadline but before the next put or take is therefore still delivered.
        failExpired();
        // The id has to be set before it becomes the pending key and before the agent can see the
        // message in its queue.
        message.setId(Guid.next());
        // The deadline is in nanoTime units; for example, a 60-second timeout gives now +
        // 60,000,000,000 ns.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSec);
        // The pending entry is registered before the message is queued, so an agent that takes and
        // answers the message at once still finds the entry.
        pendingMessages.put(message.getId(), new PendingMessage(agentId, message, callback, deadline));
        messagesByAgent.computeIfAbsent(agentId, id -> new ConcurrentLinkedQueue<>()).add(message);
    }

    @Override
    public ServerResponse takeMessages(Guid agentId) {
        failExpired();
        final List<AgentMessage<?>> result = new ArrayList<>();
        // Everything queued for the agent is drained. A taken message is not sent again, but it
        // stays pending until its result arrives or its deadline passes.
        final Queue<AgentMessage<?>> queue = messagesByAgent.get(agentId);
        if (queue != null) {
            AgentMessage<?> message;
            while ((message = queue.poll()) != null) {
                result.add(message);
            }
        }
        // An agent with no queue, or an empty one, gets an empty list.
        return new ServerResponse(result);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void postResult(Guid agentId, Guid messageId, AgentPostResult result) {
        // The entry is removed first, so a second post of the same result finds nothing and is
        // only logged.
        final PendingMessage pending = pendingMessages.remove(messageId);
        if (pending == null || !pending.agentId.equals(agentId)) {
            LOG.warn.format("Agent %s posted a result for unknown or expired message %s: %s", agentId, messageId, result);
            return;
        }
        // A message put with a null callback still goes through the queue, but nobody is told its
        // outcome.
        if (pending.callback == null) {
            return;
        }
        // The raw cast is needed because PendingMessage keeps the callback as Callback<?>; every
        // result that is not an error is passed on as an AgentOkResult.
        if (result instanceof AgentErrorResult) {
            pending.callback.failed((AgentErrorResult) result);
        } else {
            ((Callback) pending.callback).completed((AgentOkResult) result);
        }
    }

    private void failExpired() {
        final long now = System.nanoTime();
        // Iterating the ConcurrentHashMap values does not throw if other threads put or remove
        // entries during the loop.
        for (Iterator<PendingMessage> it = pendingMessages.values().iterator(); it.hasNext(); ) {
            final PendingMessage pending = it.next();
            // The difference is compared rather than the two values, because nanoTime can wrap
            // around. A deadline that has been reached exactly counts as expired.
            if (now - pending.deadline < 0) {
                continue;
            }
            // The two-argument remove succeeds only while this exact entry is still mapped. If
            // postResult or another thread's sweep got there first, this callback is not failed a
            // second time.
            if (!pendingMessages.remove(pending.message.getId(), pending)) {
                continue;
            }
            final Queue<AgentMessage<?>> queue = messagesByAgent.get(pending.agentId);
            if (queue != null) {
                // Dropping the message from the untaken queue keeps the agent from receiving a
                // message already failed; if the agent has already taken it, this does nothing.
                queue.remove(pending.message);
            }
            if (pending.callback != null) {
                // The error names the message by its class's simple name, for example "Agent … did
                // not answer message AgentMsgStart in time".
                pending.callback.failed(new AgentErrorResult(String.format("Agent %s did not answer message %s in time",
                        pending.agentId, pending.message.getClass().getSimpleName())));
            }
        }
    }

    private static final class PendingMessage {
        private final Guid agentId;
        private final AgentMessage<?> message;
        /**
         * The wildcard loses the link between the message's result type and the callback's type,
         * which is why postResult casts to the raw type.
         */
        private final Callback<?> callback;
        private final long deadline;

        private PendingMessage(Guid agentId, AgentMessage<?> message, Callback<?> callback, long deadline) {
            this.agentId = agentId;
            this.message = message;
            this.callback = callback;
            this.deadline = deadline;
        }
    }
}
