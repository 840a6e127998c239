/*
 * Request of a device agent that asks for the messages the server has queued for it since its last request.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentPollRequest extends AgentRequest {

    @ConstructorWithoutArgs
    protected AgentPollRequest() {
    }

    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        return visitor.takeMessages(agentId);
    }
}
