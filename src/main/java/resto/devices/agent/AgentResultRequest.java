/*
 * Request of a device agent that hands in the result of a message it has processed; the answer carries no
 * messages (the agent takes them with its next poll).
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AgentResultRequest extends AgentRequest {
    private Guid messageId;

    private AgentPostResult result;

    @ConstructorWithoutArgs
    protected AgentResultRequest() {
    }

    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        visitor.postResult(agentId, messageId, result);
        return new ServerResponse();
    }
}
