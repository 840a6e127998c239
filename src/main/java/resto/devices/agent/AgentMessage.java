/*
 * Message the server queues for an agent; TOkResult is the successful result the agent answers
 * with. The id, given when the message is queued, ties the agent's result to the message.
 */
package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public abstract class AgentMessage<TOkResult extends AgentOkResult> {
    private Guid id;

    public Guid getId() {
        return id;
    }

    void setId(Guid id) {
        this.id = id;
    }
}
