/*
 * Converts OrderPaymentEvent between a single couponInfo with series and number and a couponInfos
 * map from series to a collection of numbers, deleting the source property after each conversion.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Upgrade/downgrade между couponInfo и couponInfos
 */
public class AddOrderPaymentEventCouponInfosAdapter implements ModelChangeAdapter {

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
        XMLValue oldProperty = entity.tryGetProperty("couponInfo");
        // Created even when couponInfo is absent, so upgraded entities always carry the map,
        // possibly empty.
        XMLValue newProperty = entity.tryCreateProperty("couponInfos");

        if (oldProperty != null && !oldProperty.isNull()) {
            XMLValue series = oldProperty.tryGetProperty("series");
            if (series != null && !series.isNull()) {
                XMLValue number = oldProperty.tryGetProperty("number");
                if (number != null && !number.isNull()) {
                    // Written as a k/v entry: series "A" with number "17" becomes {A: [17]}.
                    newProperty.tryCreateProperty("k").setStringValue(series.getStringValue());
                    newProperty.tryCreateProperty("v").setCollectionValue(Collections.singleton(number));
                }
            }
        }

        // Runs even if series or number was missing, so an incomplete couponInfo is dropped and
        // upgrade still reports true.
        entity.tryDeleteProperty("couponInfo");

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue newProperty = entity.tryGetProperty("couponInfos");

        if (newProperty != null) {
            // Only the first entry and its first number are kept, as the old shape holds one
            // coupon.
            newProperty.getMapValue().entrySet().stream().limit(1).forEach(e -> {
                XMLValue oldProperty = entity.tryCreateProperty("couponInfo");
                oldProperty.tryCreateProperty("series").setStringValue(e.getKey().getStringValue());
                oldProperty.tryCreateProperty("number").setStringValue(e.getValue().getCollectionValue().get(0).getStringValue());
            });
        }
        // Reports whether couponInfos was deleted, not whether couponInfo was written.
        return entity.tryDeleteProperty("couponInfos");
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "AddOrderPaymentEventCouponInfosAdapter";
    }
}
