/*
 * Pairs a cash register's runtime info with the id of the device it belongs to, as a cached
 * entity. Both fields start as null, and no setter is shown, so they are only read. getItemsCount
 * always returns 0, and toStringOverride prints the runtime info after the parent's text.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.devices.agent.CashRegisterRuntimeInfo;

@FrontSourceEntity
@DataClass
public class CashRegisterRuntimeInfoContainer extends CachedEntity {
    @NotNull
    private Guid deviceId = null;
    @NotNull
    private CashRegisterRuntimeInfo runtimeInfo = null;

    @ConstructorWithoutArgs
    public CashRegisterRuntimeInfoContainer() {
    }

    @NotNull
    public Guid getDeviceId() {
        return deviceId;
    }

    @NotNull
    public CashRegisterRuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s {runtimeInfo=%s}",
                super.toStringOverride(),
                runtimeInfo.toString());
    }
}
