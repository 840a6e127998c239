/*
 * Asks an agent for the list of video devices (cameras) attached to it.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.VideoDeviceList;
import resto.devices.agent.AgentTask;

@DataClass
public class GetVideoDeviceListTask extends AgentTask<VideoDeviceList> {

    public GetVideoDeviceListTask() {
    }

    @Override
    public String toString() {
        return "GetVideoDeviceListTask";
    }
}
