/*
 * Card processing device served by an agent: it talks to a loyalty or bonus card host through its
 * driver. Points of sale are bound to such devices by the card processing mappings.
 */
package resto.front.card_processing;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.print.DeviceTestKind;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CardProcessingDevice extends AgentDevice<CardProcessingDriver> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CardProcessingDevice() {
    }

    public CardProcessingDevice(Guid agentId, Guid deviceId, CardProcessingDriver driver, String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        save();
    }

    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind) {
        getDriver().executeDeviceTest(callback);
    }

    @Override
    public String getDeviceName() {
        return "CardProcessing";
    }

    @Override
    public void detachAndMarkDeleted() {
        getDriver().detach();
        markDeleted();
    }
}
