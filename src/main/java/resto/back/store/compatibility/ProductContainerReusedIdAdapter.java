/*
 * Model change adapter for Product containers that converts between two encodings of
 * franchiseOriginalId. Upgrade nulls the property where it merely repeats the container's own id.
 * Downgrade fills it with the container's id where it is missing or null. On such containers the
 * two steps are inverse: a container with id A and franchiseOriginalId A gets null on upgrade and
 * A again on downgrade.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер контейнеров продукта, для переиспользования id контейнера и его franchiseOriginalId.
 */
public class ProductContainerReusedIdAdapter implements ModelChangeAdapter {

    private static final Set<String> upgradeable = Collections.singleton("Product");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Product");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return upgradeable;
    }

    /**
     * Если id контейнера и его franchiseOriginalId совпадают, franchiseOriginalId понижается до <code>null</code>.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue value) {
        boolean changed = false;
        // The containers property is read without a presence check, so every Product value passed
        // here must contain it.
        for (XMLValue containerValue : value.getProperty("containers").getCollectionValue()) {
            XMLValue idProperty = containerValue.tryGetProperty("franchiseOriginalId");
            // A franchiseOriginalId that differs from the container id is left untouched; only an
            // exact match is cleared.
            if (idProperty != null && containerValue.getId().equals(idProperty.getGuidValue())) {
                idProperty.makeNull();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Контейнерам без franchiseOriginalId проставляется их собственный id.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue value) {
        boolean changed = false;
        for (XMLValue containerValue : value.getProperty("containers").getCollectionValue()) {
            XMLValue idProperty = containerValue.tryGetProperty("franchiseOriginalId");
            // A missing property and an explicit null are both treated as unset, and either case
            // marks the value as changed.
            if (idProperty == null || idProperty.isNull()) {
                containerValue
                        .getOrCreateProperty("franchiseOriginalId", val -> val.setGuidValue(containerValue.getId()));
                changed = true;
            }
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductContainerReusedIdAdapter";
    }
}
