/*
 * Declares a model change for OrderPaymentEvent that does no conversion. Both class sets hold only
 * that class, and upgrade and downgrade always return false without modifying the entity XML. The
 * adapter therefore only reports its change id.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class OrderPaymentEventExternalNumberAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Nothing is removed on downgrade.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "OrderPaymentEventExternalNumberAdapter";
    }
}
