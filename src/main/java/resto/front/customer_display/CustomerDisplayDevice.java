/*
 * Customer display served by an agent and attached to one terminal.
 */
package resto.front.customer_display;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.Terminal;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomerDisplayDevice extends AgentDevice<CustomerDisplayDriver> {

    /**
     * The terminal the display is attached to, or null when it is attached to none.
     */
    @Updatable
    @Nullable
    private Terminal terminal;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomerDisplayDevice() {
    }

    public CustomerDisplayDevice(Guid agentId, Guid deviceId, CustomerDisplayDriver driver, String friendlyName, @Nullable Terminal terminal) {
        super(agentId, deviceId, driver, friendlyName);
        // Set before save() so the terminal is stored with the new device.
        this.terminal = terminal;
        // Constructing a device also persists it at once.
        save();
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public String getDeviceName() {
        // A fixed literal, the same whatever the driver.
        return "CustomerDisplay";
    }

    @Override
    public void detachAndMarkDeleted() {
        // Only marks the device deleted; the terminal field is left as it is.
        markDeleted();
    }
}
