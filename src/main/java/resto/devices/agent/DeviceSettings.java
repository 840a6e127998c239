/*
 * Settings of a device served by an agent: which server device and driver classes stand for it
 * (by name), its friendly name and whether the agent starts it by itself. Drivers with their own
 * parameters extend it.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DeviceSettings {
    private String javaDevice;
    private String javaDriver;
    private String friendlyName;
    private boolean autorun;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeviceSettings() {
    }

    public String getJavaDevice() {
        return javaDevice;
    }

    public String getJavaDriver() {
        return javaDriver;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isAutorun() {
        return autorun;
    }

    public void setAutorun(boolean autorun) {
        this.autorun = autorun;
    }
}
