/*
 * Declares a model change that covers a fixed set of device classes but changes none of their
 * records in either direction.
 */
package resto.devices.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AgentDeviceSettingsAdapter implements ModelChangeAdapter {

    /**
     * These are the concrete class names this adapter claims for both upgrade and downgrade.
     */
    private static final Set<String> CLASSES = Sets.newHashSet(
            "PowerDevice", "CashDrawerDevice", "PrinterDevice", "ScaleDevice",
            "CardProcessingDevice", "Camera", "CustomerDisplayDevice", "Terminal", "CashRegister", "DiscountDevice"
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity){
        // Both upgrade and downgrade are no-ops that always return false, so records pass through
        // unchanged.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity){
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AgentDeviceSettingsAdapter";
    }
}
