/*
 * Asks the agent to print a text on a printer or a cash register.
 */
package resto.front.print.cheque;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class PrintTextTask extends AgentTask<AgentOkResult> {

    /**
     * The device to print on; the agent that runs the task is chosen separately, by
     * AgentQueue.putTask.
     */
    private Guid deviceId;
    private String text;

    /**
     * Leaves deviceId and text null; only subclasses and this package can call it.
     */
    @ConstructorWithoutArgs
    protected PrintTextTask() {
    }

    public PrintTextTask(Guid deviceId, String text) {
        this.deviceId = deviceId;
        this.text = text;
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Holds the full text, so its length grows with the printed text.
        return "PrintTextTask{deviceId=" + deviceId + ", text=" + text + "}";
    }
}
