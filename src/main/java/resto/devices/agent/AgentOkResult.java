/*
 * Successful result of an agent message; subclasses carry the data the message asked for.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentOkResult extends AgentPostResult {

    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentOkResult() {
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
