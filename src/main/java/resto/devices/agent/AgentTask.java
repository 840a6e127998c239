/*
 * Message asking the agent to do some work (list devices, print, test a device, ...) and answer
 * with a TOkResult.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public abstract class AgentTask<TOkResult extends AgentOkResult> extends AgentMessage<TOkResult> {
}
