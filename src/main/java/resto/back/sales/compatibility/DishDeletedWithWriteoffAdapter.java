/*
 * Rewrites the "deletedWithWriteoff" property of stored ItemSaleEvent XML in place. It changes the
 * value from a boolean string to a DishDeletionStatus constant name. Downgrade is not supported
 * and returns false.
 */
package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.DishDeletionStatus;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class DishDeletedWithWriteoffAdapter implements ModelChangeAdapter {

    /**
     * Public change id, the same value that getChangeId returns.
     */
    public static final String ID = "DishDeletedWithWriteoffAdapter";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue itemSaleEvent) {
        XMLValue deletedWithWriteoffProperty = itemSaleEvent.tryGetProperty("deletedWithWriteoff");
        // A missing or null property is left as it is and the method returns false, so null never
        // gets a status.
        if (deletedWithWriteoffProperty != null && !deletedWithWriteoffProperty.isNull()) {
            String deletedWuthwriteoffValue = deletedWithWriteoffProperty.getStringValue();
            DishDeletionStatus newValue;
            // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
            // "false" or "yes", maps to DELETED_WITHOUT_WRITEOFF.
            if (Boolean.valueOf(deletedWuthwriteoffValue)) {
                newValue = DishDeletionStatus.DELETED_WITH_WRITEOFF;
            } else {
                newValue = DishDeletionStatus.DELETED_WITHOUT_WRITEOFF;
            }
            // The property keeps its name but now holds an enum name, so "true" becomes
            // "DELETED_WITH_WRITEOFF".
            deletedWithWriteoffProperty.setStringValue(newValue.name());
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

}
