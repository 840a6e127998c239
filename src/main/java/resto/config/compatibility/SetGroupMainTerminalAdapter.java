/*
 * Handles Group records across the mainTerminal model change. Downgrading strips the mainTerminal
 * property, and upgrading never changes a record.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetGroupMainTerminalAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASS = Sets.newHashSet("Group");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // It returns true only when the property existed and was removed, so a record without
        // mainTerminal is reported as unchanged.
        if (!entity.hasProperty("mainTerminal")) {
            return false;
        }
        entity.deleteProperty("mainTerminal");
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SetGroupMainTerminalAdapter";
    }
}
