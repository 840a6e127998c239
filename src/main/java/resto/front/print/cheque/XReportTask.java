/*
 * Asks the agent to print the X report (the session totals without closing it) on a cash register.
 */
package resto.front.print.cheque;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentTask;

@DataClass
public class XReportTask extends AgentTask<CashRegisterResult> {

    private Guid deviceId;

    @ConstructorWithoutArgs
    protected XReportTask() {
    }

    public XReportTask(Guid deviceId) {
        this.deviceId = deviceId;
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "XReportTask{deviceId=" + deviceId + "}";
    }
}
