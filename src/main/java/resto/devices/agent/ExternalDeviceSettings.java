/*
 * Settings of an external device: one that is not driven by the agent itself but by an outside
 * program or plugin that reports to the server.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ExternalDeviceSettings extends DeviceSettings {

    @ConstructorWithoutArgs(publicInSharp = true)
    public ExternalDeviceSettings() {
    }
}
