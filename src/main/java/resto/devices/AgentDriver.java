/*
 * Driver of a device served by an agent: the model name the agent knows the driver by, the model
 * name shown to users and the driver's own name.
 */
package resto.devices;

import resto.db.DataClass;

@DataClass
public interface AgentDriver {

    String getAgentModel();

    String getFriendlyModel();

    String getDriverName();
}
