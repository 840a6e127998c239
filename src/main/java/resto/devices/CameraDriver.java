/*
 * Driver of a video camera attached to an agent; the agent knows it as the video driver.
 */
package resto.devices;

import resto.db.DataClass;

@DataClass
public class CameraDriver implements AgentDriver {

    @Override
    public String getAgentModel() {
        return "VideoDriver";
    }

    @Override
    public String getFriendlyModel() {
        return "Video camera";
    }

    @Override
    public String getDriverName() {
        return "VideoDriver";
    }
}
