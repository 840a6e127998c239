/*
 * Carries an agent's successful reply that lists video devices as VideoDeviceInfo entries, filled
 * through the setter and read back unchanged through the getter.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Результат запроса списка видеоустройств
 *
 */
@DataClass
public class VideoDeviceList extends AgentOkResult {

    /**
     * Список видеоустройств
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<VideoDeviceInfo> videoDevices;

    public
    @org.jetbrains.annotations.NotNull
    List<VideoDeviceInfo> getVideoDevices() {
        return videoDevices;
    }

    public void setVideoDevices(@org.jetbrains.annotations.NotNull List<VideoDeviceInfo> videoDevices) {
        // Stores the given reference directly, so the caller's later changes to the list show
        // through.
        this.videoDevices = videoDevices;
    }
}
