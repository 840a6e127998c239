/*
 * Cash drawer served by an agent; it can be attached to cash registers, which then ask it whether
 * it is open.
 */
package resto.front.cashdrawer;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.agent.Callback;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CashDrawerDevice extends AgentDevice<CashDrawerDeviceDriver> implements ICashDrawerCommonTask {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashDrawerDevice() {
    }

    public CashDrawerDevice(Guid agentId, Guid deviceId, CashDrawerDeviceDriver driver, String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        save();
    }

    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback) {
        getDriver().getCashDrawerStatus(callback, this);
    }

    @Override
    public String getDeviceName() {
        return "CashDrawerDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
