/*
 * Asks the agent to run a test of the given kind on a device.
 */
package resto.front.print;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class ExecuteDeviceTestTask extends AgentTask<AgentOkResult> {

    private Guid deviceId;
    /**
     * Set only through the constructor and read in this class only by toString.
     */
    private DeviceTestKind testKind;

    /**
     * Leaves both fields null.
     */
    @ConstructorWithoutArgs
    protected ExecuteDeviceTestTask() {
    }

    /**
     * Stores both arguments as given, without checking for null.
     */
    public ExecuteDeviceTestTask(Guid deviceId, DeviceTestKind testKind) {
        this.deviceId = deviceId;
        this.testKind = testKind;
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Names the class literally, so a subclass would still print as ExecuteDeviceTestTask,
        // unlike power device tasks, which use getSimpleName.
        return "ExecuteDeviceTestTask{deviceId=" + deviceId + ", testKind=" + testKind + "}";
    }
}
