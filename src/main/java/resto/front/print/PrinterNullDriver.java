/*
 * Driver of a printer that is not connected: no agent serves it, and printing on it fails.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

@DataClass
public class PrinterNullDriver extends PrinterDriver {

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        callback.failed(new AgentErrorResult("The printer is not connected"));
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }

    @Override
    public String getFriendlyModel() {
        return "No printer";
    }
}
