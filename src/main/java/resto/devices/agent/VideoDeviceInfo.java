/*
 * A video device (camera) attached to the agent's computer, as listed by the agent.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class VideoDeviceInfo {
    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    public VideoDeviceInfo() {
    }
}
