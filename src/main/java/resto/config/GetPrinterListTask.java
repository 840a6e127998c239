/*
 * Asks an agent for the list of printers installed on its computer.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.PrinterList;
import resto.devices.agent.AgentTask;

@DataClass
public class GetPrinterListTask extends AgentTask<PrinterList> {

    public GetPrinterListTask() {
    }

    @Override
    public String toString() {
        return "GetPrinterListTask";
    }
}
