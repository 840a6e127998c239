/*
 * The device that applies card discounts on the front. One system device with the built-in
 * discount card driver is created with a new database; it is not served by an agent.
 */
package resto.front.order.discount;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountDevice extends AgentDevice<DiscountCardDriver> implements IDiscountDriver {

    /** A system device is created by the server and cannot be removed by users. */
    @Updatable
    @DefaultBool(false)
    private boolean system;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DiscountDevice() {
    }

    public DiscountDevice(@Nullable Guid agentId, LocalizedMessages name, Guid deviceId, DiscountCardDriver driver) {
        super(agentId, name, deviceId, driver);
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        updating();
        this.system = system;
        update();
    }

    @Override
    public boolean isAgentDevice() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return "DiscountDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
