/*
 * Failed result of an agent message, or of a task that could not be given to an agent, with the
 * error message to show.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentErrorResult extends AgentPostResult {
    private String message;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentErrorResult() {
    }

    public AgentErrorResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String toString() {
        return "AgentErrorResult: " + message;
    }
}
