/*
 * Asks an agent for its information and the list of devices attached to it.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.AgentInfo;
import resto.devices.agent.AgentTask;

@DataClass
public class GetDeviceListTask extends AgentTask<AgentInfo> {

    public GetDeviceListTask() {
    }

    @Override
    public String toString() {
        return "GetDeviceListTask";
    }
}
