/*
 * What a power device reports after a channel was switched: the channel and whether it is on.
 */
package resto.front.power_device;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PowerDeviceChannelStateResult extends AgentOkDeviceResult {

    private int channel;
    private boolean enabled;

    public int getChannel() {
        return channel;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
