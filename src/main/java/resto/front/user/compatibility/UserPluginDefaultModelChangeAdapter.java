/*
 * Registers a no-op adapter for User XML. Both upgrade and downgrade leave the entity untouched
 * and return false, which reports that nothing changed.
 */
package resto.front.user.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Заглушка, не изменяющая данные User
 */
public class UserPluginDefaultModelChangeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("User");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("User");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incomingGroup) {
        // The argument is ignored, and the result is false for any input.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "UserPluginDefaultModelChangeAdapter";
    }
}
