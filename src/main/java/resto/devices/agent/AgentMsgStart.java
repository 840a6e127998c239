/*
 * Message asking the agent to start one of its devices.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AgentMsgStart extends AgentMessage<AgentOkResult> {
    private Guid deviceId;

    @ConstructorWithoutArgs
    protected AgentMsgStart() {
    }

    public AgentMsgStart(Guid deviceId) {
        this.deviceId = deviceId;
    }
}
