/*
 * Base of the drivers of customer displays (the small screen that shows the guest the order sum),
 * served by the terminal's agent.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.devices.AgentDriver;

@DataClass
public abstract class CustomerDisplayDriver implements AgentDriver {

    protected CustomerDisplayDriver() {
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
