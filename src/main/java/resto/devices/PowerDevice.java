/*
 * Agent-controlled device that switches logical channels on or off, with a map from restaurant
 * tables to channel indices. Constructing one saves it at once, and replacing the map calls
 * update(). Channel commands pass straight to the PowerDeviceDriver, which queues them for this
 * device's agent and reports back through the callback. Deletion only marks the device deleted.
 */
package resto.devices;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.caller.Arg;
import resto.config.Table;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PowerDevice extends AgentDevice<PowerDeviceDriver> {

    /**
     * Привязка реальных столов ресторана к логическим каналам устройства.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Table, Integer> tableChannelMap = new HashMap<>();

    protected PowerDevice() {
    }

    public PowerDevice(@Arg("agentId") Guid agentId,
                       @Arg("deviceId") Guid deviceId,
                       @Arg("driver") PowerDeviceDriver driver,
                       @Arg(value = "friendlyName", req = false) String friendlyName,
                       @Arg("channelTableMap") Map<Table, Integer> tableChannelMap) {
        super(agentId, deviceId, driver, friendlyName);
        // The given map is stored as is. Later changes made through the caller's reference, or
        // through getChannelTableMap, therefore bypass update().
        this.tableChannelMap = tableChannelMap;
        save();
    }

    public void setChannelTableMap(@org.jetbrains.annotations.NotNull Map<Table, Integer> tableChannelMap) {
        this.tableChannelMap = tableChannelMap;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Table, Integer> getChannelTableMap() {
        return tableChannelMap;
    }

    /**
     * Установить состояние канала с заданным индексом.
     *
     * @param channel  индекс канала
     * @param enable   включить/отключить канал
     * @param callback обработчик результата
     */
    public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback) {
        getDriver().setChannelState(channel, enable, callback, this);
    }

    /**
     * Passing a Callback<AgentOkResult> where setChannelState expects Callback<? super
     * PowerDeviceChannelStateResult> compiles only because PowerDeviceChannelStateResult is a
     * subtype of AgentOkResult.
     */
    public void executeDeviceTest(final int channel, final boolean enable, final Callback<AgentOkResult> callback) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Test power device, channel %s set to %s", channel, enable ? "On" : "Off"));
        }
        setChannelState(channel, enable, callback);
    }

    @Override
    public String getDeviceName() {
        return "PowerDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        // Only marks the device deleted; nothing here detaches it from its agent.
        markDeleted();
    }

    private static final RestoLogger LOG = RestoLogger.getLogger();
}
