/*
 * One per-terminal entry inside LogisticsSettings, stored as a data-class field of that entity. It
 * holds an on/off switch, the delivery terminal it applies to and a free-form address. A new item
 * is off until it is enabled.
 */
package resto.front.deliveryLogistics;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Updatable;
import resto.devices.Terminal;

@DataClassEntityField
public class LogisticsSettingsItem {

    @Updatable @DefaultBool(false) private boolean isEnabled = false;

    /**
     * This field has no initializer, so a new item holds no terminal until setDeliveryTerminal is
     * called.
     */
    @Updatable @NotNull private Terminal deliveryTerminal;

    @Updatable private String address;

    @SuppressWarnings("unused")
    public boolean isEnabled() {
        return isEnabled;
    }

    @SuppressWarnings("unused")
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    @NotNull
    public Terminal getDeliveryTerminal() {
        return deliveryTerminal;
    }

    @SuppressWarnings("unused")
    public void setDeliveryTerminal(@NotNull Terminal deliveryTerminal) {
        this.deliveryTerminal = deliveryTerminal;
    }

    @SuppressWarnings("unused")
    public String getAddress() {
        return address;
    }

    @SuppressWarnings("unused")
    public void setAddress(String address) {
        this.address = address;
    }
}
