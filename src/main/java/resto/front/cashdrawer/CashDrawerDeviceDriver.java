/*
 * Base agent driver of cash drawers: asks the drawer's agent whether the drawer is open.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;

@DataClass
public abstract class CashDrawerDeviceDriver implements AgentDriver {

    protected CashDrawerDeviceDriver() {
    }

    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashDrawerDevice device) {
        AgentQueue.getInstance().putTask(device.getAgentId(), new CheckCashDrawerTask(device.getId()), callback);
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
