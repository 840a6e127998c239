/*
 * Base of the tasks the agent runs on a power device.
 */
package resto.front.power_device;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

/**
 * Subclasses fix T to the result the agent reports for their task; the device id is the only state
 * held here.
 */
@DataClass
public abstract class PowerDeviceRegisterTask<T extends AgentOkResult> extends AgentTask<T> {

    private Guid deviceId;

    /**
     * Leaves deviceId null.
     */
    @ConstructorWithoutArgs
    protected PowerDeviceRegisterTask() {
    }

    protected PowerDeviceRegisterTask(Guid deviceId) {
        this.deviceId = deviceId;
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Takes the runtime class's simple name, so a SetChannelStateTask prints as
        // SetChannelStateTask{deviceId=...} before adding its own fields.
        return getClass().getSimpleName() + "{deviceId=" + deviceId + "}";
    }
}
