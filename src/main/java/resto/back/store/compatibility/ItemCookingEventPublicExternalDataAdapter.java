/*
 * Registers a model change for ItemCookingEvent without converting anything. Both upgrade and
 * downgrade return false and leave the XML as it is.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ItemCookingEventPublicExternalDataAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ItemCookingEvent");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemCookingEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue xmlValue) {
        // ничего не делаем
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue xmlValue) {
        // ничего не делаем
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // The id begins with "Add" and so differs from the class's own name.
        return "AddItemCookingEventPublicExternalDataAdapter";
    }
}
