/*
 * Moves four flat counteragent properties of a Customer entity to names with a counteragentInfo_
 * prefix on upgrade and back on downgrade, copying each string value. Each direction handles the
 * four pairs independently through a shared helper and reports true if any one pair was moved. A
 * partly converted entity is therefore finished rather than skipped.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class CustomerCounteragentInfoAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Every pair is tried even after an earlier one succeeds; the flag only records whether at
        // least one changed.
        boolean result = false;
        if (upgradeEntity(entity, "counteragentName", "counteragentInfo_name")) {
            result = true;
        }
        if (upgradeEntity(entity, "counteragentCode", "counteragentInfo_code")) {
            result = true;
        }
        if (upgradeEntity(entity, "counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode")) {
            result = true;
        }
        if (upgradeEntity(entity, "counteragentAddress", "counteragentInfo_address")) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean result = false;
        if (downgradeEntity(entity, "counteragentName", "counteragentInfo_name")) {
            result = true;
        }
        if (downgradeEntity(entity, "counteragentCode", "counteragentInfo_code")) {
            result = true;
        }
        if (downgradeEntity(entity, "counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode")) {
            result = true;
        }
        if (downgradeEntity(entity, "counteragentAddress", "counteragentInfo_address")) {
            result = true;
        }
        return result;
    }

    private static boolean upgradeEntity(@NotNull XMLValue entity, String oldName, String newName) {
        // Renames only when the new name is absent, so an entity holding both names is left
        // untouched and a repeated upgrade returns false.
        if (entity.containsProperty(oldName) && !entity.containsProperty(newName)) {
            String oldValue = entity.getProperty(oldName).getStringValue();
            entity.createProperty(newName).setStringValue(oldValue);
            // The old property is removed after the copy, so the value ends up under exactly one
            // name.
            entity.deleteProperty(oldName);
            return true;
        }
        return false;
    }

    private static boolean downgradeEntity(@NotNull XMLValue entity, String oldName, String newName) {
        // Unlike upgradeEntity, the presence of the old name is not checked here, so the new name
        // alone decides whether the move happens.
        if (entity.containsProperty(newName)) {
            String newValue = entity.getProperty(newName).getStringValue();
            entity.createProperty(oldName).setStringValue(newValue);
            entity.deleteProperty(newName);
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerCounteragentInfoAdapter";
    }
}
