/*
 * What an agent request can ask of the server's agent queue: take the messages queued for the
 * agent, and hand in the result of a message the agent has processed.
 */
package resto.devices.agent;

import resto.db.Guid;

public interface AgentRequestVisitor {

    ServerResponse takeMessages(Guid agentId);

    void postResult(Guid agentId, Guid messageId, AgentPostResult result);
}
