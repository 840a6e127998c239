/*
 * Declares a model change for OrderPaymentEvent that changes nothing. Both class sets name only
 * that class, and upgrade and downgrade always return false without touching the XML. Its only
 * effect is the change id it reports.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class OrderPaymentEventCommentPublicExternalDataAdapter implements ModelChangeAdapter {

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
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Unlike the class name, this id starts with "Add".
        return "AddOrderPaymentEventCommentPublicExternalDataAdapter";
    }
}
