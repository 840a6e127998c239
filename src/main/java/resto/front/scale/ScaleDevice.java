/*
 * Scale served by an agent and used by one terminal: it weighs goods and, for labelling scales,
 * holds the products (PLU) loaded into it.
 */
package resto.front.scale;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.Terminal;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ScaleDevice extends AgentDevice<ScaleDeviceDriver> {

    @Updatable
    @Nullable
    private Terminal terminal;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ScaleDevice() {
    }

    public ScaleDevice(Guid agentId, Guid deviceId, ScaleDeviceDriver driver, String friendlyName, @Nullable Terminal terminal) {
        super(agentId, deviceId, driver, friendlyName);
        this.terminal = terminal;
        save();
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public String getDeviceName() {
        return "ScaleDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
