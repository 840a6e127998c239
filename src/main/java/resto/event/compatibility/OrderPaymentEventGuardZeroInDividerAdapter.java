/*
 * Upgrades stored OrderPaymentEvent records so that their divisions value is at least 1. No class
 * is listed as downgradeable, and downgrade always reports no change.
 */
package resto.event.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class OrderPaymentEventGuardZeroInDividerAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSNAMES = Collections.singleton("OrderPaymentEvent");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSNAMES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final XMLValue divisions = entity.getProperty("divisions");
        // A divisions value of 0 or -2 becomes 1 and upgrade returns true. A value such as 3 is
        // left alone and false is returned, so true means a record was actually rewritten.
        if (divisions.getIntValue() <= 0) {
            divisions.setIntValue(1);
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "OrderPaymentEventGuardZeroInDividerAdapter";
    }
}
