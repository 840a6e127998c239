/*
 * Asks the agent to switch a channel of a power device on or off.
 */
package resto.front.power_device;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class SetChannelStateTask extends PowerDeviceRegisterTask<PowerDeviceChannelStateResult> {

    private int channel;
    private boolean enable;

    @ConstructorWithoutArgs
    protected SetChannelStateTask() {
    }

    public SetChannelStateTask(Guid deviceId, int channel, boolean enable) {
        super(deviceId);
        this.channel = channel;
        this.enable = enable;
    }

    @Override
    public String toString() {
        return super.toString() + ", channel=" + channel + ", enable=" + enable;
    }
}
