/*
 * Negates every discount sum of a storno ItemSaleEvent, meaning one whose dishAmount is negative.
 * Flipping the sign twice restores the value, so upgrade and downgrade both call
 * changeDiscountSumsSign. Both directions act on the same class.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ItemSaleEventDiscountSumsStornoSignAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue itemSaleEvent) {
        return changeDiscountSumsSign(itemSaleEvent);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue itemSaleEvent) {
        return changeDiscountSumsSign(itemSaleEvent);
    }

    /**
     * Returns false for a non-storno item or for missing or empty discount data. Returns true once
     * the sums map is non-empty, even if every value in it was null and nothing changed.
     */
    private boolean changeDiscountSumsSign(@NotNull XMLValue itemSaleEvent) {
        // Only items with a negative amount (storno) have their discount sums negated
        BigDecimal dishAmount = itemSaleEvent.tryGetPropertyValue("dishAmount", value -> value.getBigDecimalValue());
        // Zero and positive amounts are not storno: dishAmount -2 goes on, while 0 or 3 returns
        // false.
        if (dishAmount == null || dishAmount.signum() >= 0) {
            return false;
        }
        XMLValue discountSums = itemSaleEvent.tryGetProperty("discountSums");
        if (discountSums == null) {
            return false;
        }
        // Only the map's values are negated; its keys stay unchanged.
        Map<XMLValue, XMLValue> sums = discountSums.tryGetPropertyValue("sums", value -> value.getMapValue());
        if (sums == null || sums.isEmpty()) {
            return false;
        }
        for (XMLValue xmlSum : sums.values()) {
            BigDecimal sum = xmlSum.getBigDecimalValue();
            // Null sums are skipped. A sum of 15.50 becomes -15.50 and -15.50 becomes 15.50, so a
            // downgrade after an upgrade restores the data.
            if (sum != null) {
                xmlSum.setBigDecimalValue(sum.negate());
            }
        }
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ItemSaleEventDiscountSumsStornoSignAdapter";
    }

}
