/*
 * Video camera served by an agent; a terminal can show its picture.
 */
package resto.devices;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Camera device held in the root entity cache; agent id, device id, driver and friendly name all
 * go to the agent device base.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Camera extends AgentDevice<CameraDriver> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Camera() {
    }

    public Camera(Guid agentId, Guid deviceId, CameraDriver driver, String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
    }

    @Override
    public String getDeviceName() {
        return "Camera";
    }

    /**
     * Only marks the camera deleted; no references are cleared first.
     */
    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
