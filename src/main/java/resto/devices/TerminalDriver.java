/*
 * Driver of a terminal (a computer running the front or the back office) known to an agent.
 */
package resto.devices;

import resto.db.DataClass;

@DataClass
public class TerminalDriver implements AgentDriver {

    @Override
    public String getAgentModel() {
        return "TerminalDriver";
    }

    @Override
    public String getFriendlyModel() {
        return "Terminal";
    }

    @Override
    public String getDriverName() {
        return "TerminalDriver";
    }
}
