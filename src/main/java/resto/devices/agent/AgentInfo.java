/*
 * Data object for an agent's report, adding its devices, installed UI culture and OEM code page to
 * what AgentOkResult carries. Only getters are exposed, and the no-arg constructor starts the
 * device list empty.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentInfo extends AgentOkResult {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AgentDeviceInfo> agentDevices;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String installedUICulture;

    private int oemCodePage;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentInfo() {
        this.agentDevices = new ArrayList<>();
    }

    @org.jetbrains.annotations.NotNull
    public List<AgentDeviceInfo> getAgentDevices() {
        // Returns the live list, so changes made by the caller show up in this object.
        return agentDevices;
    }

    public String getInstalledUICulture() {
        return installedUICulture;
    }

    public int getOemCodePage() {
        return oemCodePage;
    }
}
