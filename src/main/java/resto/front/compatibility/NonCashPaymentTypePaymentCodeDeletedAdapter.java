/*
 * Converts replicated payment-type entities, held as XMLValue trees, between a model that has the
 * iikoNetPaymentCode property and one that lacks it. One class set serves both directions, and
 * getChangeId names this change.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Удалено поле iikoNetPaymentCode у безналичных типов оплаты.
 * При апгрейде свойство удаляется, при даунгрейде создаётся со значением null.
 */
public class NonCashPaymentTypePaymentCodeDeletedAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSES = Sets.newHashSet("ExternalApiPaymentType", "IikoCard51PaymentType", "NonCashPaymentType", "VoucherPaymentType");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Returns whatever tryDeleteProperty reports, and that result is this upgrade's changed
        // flag.
        return entity.tryDeleteProperty("iikoNetPaymentCode");
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade always returns true, because it always writes the property with a null value.
        entity.createProperty("iikoNetPaymentCode").makeNull();
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "NonCashPaymentTypePaymentCodeDeletedAdapter";
    }
}
