/*
 * Base of the drivers of card processing devices (loyalty and bonus card hosts) served by an
 * agent. The driver belongs to one card processing device; detach lets the processing mappings
 * forget the driver when its device goes away.
 */
package resto.front.card_processing;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public abstract class CardProcessingDriver implements AgentDriver {

    protected CardProcessingDriver() {
    }

    /**
     * The device this driver instance belongs to.
     */
    @NotNull
    public CardProcessingDevice getDevice() {
        for (CardProcessingDevice device : RestoServiceLocator.get(EntityManager.class).getAll(CardProcessingDevice.class)) {
            if (device.getDriver() == this) {
                return device;
            }
        }
        throw RestoException.format("No card processing device uses driver %s", getDriverName());
    }

    /**
     * Called when the device of the driver is removed.
     */
    public void detach() {
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Device_test_not_supported)));
    }
}
