/*
 * Converts the serialized SupplierPriceList between model versions by touching only its items
 * collection: upgrade rewrites each item's concrete class name, while downgrade gives each item a
 * priceList property that points back at the owning list.
 */
package resto.back.store.pricelist.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SupplierPriceListItemConcreteClassAdapter implements ModelChangeAdapter {
    @NotNull @Override public Set<String> getDowngradeableClasses() {
        return Collections.singleton("SupplierPriceList");
    }

    @NotNull @Override public Set<String> getUpgradeableClasses() {
        return Collections.singleton("SupplierPriceList");
    }

    @Override public boolean upgrade(@NotNull XMLValue entity) {
        final List<XMLValue> items = entity.tryGetPropertyValue("items", XMLValue::getCollectionValue);

        // When the items lookup yields null, nothing is changed and false is reported; downgrade
        // behaves the same way.
        if (items == null)
            return false;

        for (XMLValue item : items)
            item.setConcreteClassName(item.getConcreteClassName("SupplierPriceListItem"));

        return true;
    }

    @Override public boolean downgrade(@NotNull XMLValue entity) {
        final List<XMLValue> items = entity.tryGetPropertyValue("items", XMLValue::getCollectionValue);

        if (items == null)
            return false;

        Guid entityId = entity.getId();

        // tryCreateProperty followed by setGuidValue writes the list's own id into every item.
        for (XMLValue item : items)
            item.tryCreateProperty("priceList").setGuidValue(entityId);

        return true;
    }

    @NotNull @Override public String getChangeId() {
        return "SupplierPriceListItemConcreteClassAdapter";
    }
}
