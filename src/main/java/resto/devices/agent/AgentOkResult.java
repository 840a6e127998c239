/*
 * Successful result of an agent message, with an optional message for the user; subclasses carry the
 * data the message asked for.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentOkResult extends AgentPostResult {
    private String message;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentOkResult() {
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
