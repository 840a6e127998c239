/*
 * Converts the single "fiscalChequeNumber" property of an OrderPaymentEvent into the collection
 * "fiscalChequeNumbers" on upgrade. Downgrade changes nothing and returns false.
 */
package resto.back.store.compatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class OrderPaymentEventFiscalChequeNumberAdapter implements ModelChangeAdapter {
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
        // A present, non-null old value becomes a one-element list. A missing or null one becomes
        // an empty list.
        XMLValue oldProperty = entity.tryGetProperty("fiscalChequeNumber");
        List<XMLValue> newProperty = new ArrayList<>(1);
        if (oldProperty != null && !oldProperty.isNull()) {
            newProperty.add(oldProperty);
        }
        entity.tryCreateProperty("fiscalChequeNumbers").setCollectionValue(newProperty);
        // The old property is deleted only after its value has been placed in the new list.
        entity.tryDeleteProperty("fiscalChequeNumber");
        // Returns true even when no old property existed, so every upgraded entity counts as
        // changed.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "OrderPaymentEventFiscalChequeNumberAdapter";
    }
}
