/*
 * Message asking the agent to stop one of its devices.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AgentMsgStop extends AgentMessage<AgentOkResult> {
    private Guid deviceId;

    @ConstructorWithoutArgs
    protected AgentMsgStop() {
    }

    public AgentMsgStop(Guid deviceId) {
        this.deviceId = deviceId;
    }
}
