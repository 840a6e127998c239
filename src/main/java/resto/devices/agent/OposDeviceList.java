/*
 * Carries an agent's successful reply that lists OPOS devices as plain strings, filled through the
 * setter and read back through the getter.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Результат запроса списка OPOS устройств
 *
 */
@DataClass
public class OposDeviceList extends AgentOkResult {

    /**
     * Список oposDevices
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> oposDevices;

    public
    @org.jetbrains.annotations.NotNull
    List<String> getOposDevices() {
        return oposDevices;
    }

    public void setOposDevices(@org.jetbrains.annotations.NotNull List<String> oposDevices) {
        // Keeps the caller's list reference as given; nothing here copies it or checks it for
        // null.
        this.oposDevices = oposDevices;
    }
}
