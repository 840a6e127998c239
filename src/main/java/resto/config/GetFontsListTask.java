/*
 * Asks an agent for the names of the fonts it can print with.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.FontsList;
import resto.devices.agent.AgentTask;

@DataClass
public class GetFontsListTask extends AgentTask<FontsList> {

    public GetFontsListTask() {
    }

    @Override
    public String toString() {
        return "GetFontsListTask";
    }
}
