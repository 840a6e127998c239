/*
 * Renames a boolean property on Department, CentralOffice, CentralStore and Manufacture entities
 * between receivesGlobalData (older version) and isCallCenter (newer version), carrying its value
 * across in both directions.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Конвертирует параметр receivesGlobalData подразделов в isCallCenter
 */
public class DepartmentIsCallCenterPropertyAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        // Both directions cover the same four classes, and a new set is built on every call.
        return Sets.newHashSet(
                "Department", "CentralOffice", "CentralStore", "Manufacture");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet(
                "Department", "CentralOffice", "CentralStore", "Manufacture");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Runs only when the old property exists and the new one does not, so repeating the
        // upgrade on converted data returns false.
        if(entity.containsProperty("receivesGlobalData") && !entity.containsProperty("isCallCenter")) {
            boolean oldPropertyValue = entity.getProperty("receivesGlobalData").getBooleanValue();
            entity.createProperty("isCallCenter").setBooleanValue(oldPropertyValue);

            entity.deleteProperty("receivesGlobalData");
            return true;
        }

        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Any receivesGlobalData already present is overwritten with the isCallCenter value before
        // isCallCenter is removed.
        if(entity.containsProperty("isCallCenter")) {
            boolean newPropertyValue = entity.getProperty("isCallCenter").getBooleanValue();
            entity.createProperty("receivesGlobalData").setBooleanValue(newPropertyValue);

            entity.deleteProperty("isCallCenter");
            return true;
        }

        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "DepartmentIsCallCenterPropertyAdapter";
    }
}
