/*
 * Asks the agent whether the cash drawer of a device is open.
 */
package resto.front.cashdrawer;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentTask;

@DataClass
public class CheckCashDrawerTask extends AgentTask<CashDrawerResult> {

    /**
     * Id of the cash drawer device to check; the drawer driver builds the task from device.getId()
     * and the agent answers with a CashDrawerResult.
     */
    private Guid deviceId;

    @ConstructorWithoutArgs
    protected CheckCashDrawerTask() {
    }

    public CheckCashDrawerTask(Guid deviceId) {
        this.deviceId = deviceId;
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Prints only the device id, e.g. CheckCashDrawerTask{deviceId=<id>}.
        return "CheckCashDrawerTask{deviceId=" + deviceId + "}";
    }
}
