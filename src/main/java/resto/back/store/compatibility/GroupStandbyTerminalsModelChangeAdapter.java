/*
 * Declares a model change for "Group" entities in both directions but converts nothing. upgrade
 * and downgrade never touch the XML and always report false, so replication sees the change id and
 * the "Group" class set, yet every Group passes through exactly as it arrived.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class GroupStandbyTerminalsModelChangeAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incomingGroup) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "GroupStandbyTerminalsModelChangeAdapter";
    }
}
