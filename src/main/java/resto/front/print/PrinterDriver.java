/*
 * Base of the drivers of printers served by an agent. The server keeps only what it needs to know
 * about the model (its names, character widths of the three fonts, whether it prints barcodes and
 * logos); the printing itself is done by the terminal's agent, to which print sends the text as a
 * task. A width of -1 means the width is not known to the server.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.print.cheque.PrintTextTask;

@DataClass
public abstract class PrinterDriver implements AgentDriver {

    protected PrinterDriver() {
    }

    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        AgentQueue.getInstance().putTask(agentId, new PrintTextTask(deviceId, text), callback);
    }

    /**
     * Whether an agent serves the device; drivers of devices that are not connected say no.
     */
    public boolean isAgentDriver() {
        return true;
    }

    public int getFont0Width() {
        return -1;
    }

    public int getFont1Width() {
        return -1;
    }

    public int getFont2Width() {
        return -1;
    }

    public boolean canPrintBarCode() {
        return true;
    }

    public boolean canPrintLogo() {
        return true;
    }

    @Override
    public String getAgentModel() {
        return getDriverName();
    }

    @Override
    public String getDriverName() {
        return getClass().getSimpleName();
    }
}
