/*
 * Result an agent posts back for a message it has processed: a success (AgentOkResult and its
 * subclasses) or an error (AgentErrorResult).
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public abstract class AgentPostResult {

    public abstract boolean isSuccess();
}
