/*
 * Printer that stands for "no printer": printing on it always fails, so a printer chain skips it.
 */
package resto.devices;

import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

public class NullPrinter implements IPrinterDevice {
    public static final NullPrinter INSTANCE = new NullPrinter();

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        if (callback != null) {
            callback.failed(new AgentErrorResult("No printer"));
        }
    }

    @Override
    public String getFriendlyName() {
        return "";
    }

    @Override
    public int getFont0Width() {
        return 0;
    }

    @Override
    public int getFont1Width() {
        return 0;
    }

    @Override
    public int getFont2Width() {
        return 0;
    }
}
