/*
 * Successful result of a task executed by one of the agent's devices.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class AgentOkDeviceResult extends AgentOkResult {
}
