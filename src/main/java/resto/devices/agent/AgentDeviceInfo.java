/*
 * A device an agent reports: its id and settings.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AgentDeviceInfo {
    private Guid id;
    private DeviceSettings settings;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentDeviceInfo() {
    }

    public Guid getId() {
        return id;
    }

    public DeviceSettings getSettings() {
        return settings;
    }
}
