/*
 * Upgrades storno ItemSaleEvent XML, meaning events with a negative dishSum, so that ndsSum and
 * ndsSumFiscal are both non-positive. Only upgrade changes data; downgrade always reports no
 * change.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ItemSaleEventStornoNdsSumAndNdsSumFiscalSignAdapter implements ModelChangeAdapter {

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
        BigDecimal dishSum = itemSaleEvent.tryGetPropertyValue("dishSum", value -> value.getBigDecimalValue());
        // Storno is detected here from dishSum, not dishAmount; a zero or positive sum, or no sum
        // at all, leaves the event unchanged.
        if (dishSum == null || dishSum.signum() >= 0) {
            return false;
        }
        XMLValue ndsSumProperty = itemSaleEvent.tryGetProperty("ndsSum");
        if (ndsSumProperty == null) {
            return false;
        }
        XMLValue ndsSumFiscalProperty = itemSaleEvent.tryGetProperty("ndsSumFiscal");
        // Both properties must exist before either is touched, so an event missing one of them
        // stays fully unchanged and returns false.
        if (ndsSumFiscalProperty == null) {
            return false;
        }

        BigDecimal ndsSum = ndsSumProperty.getBigDecimalValue();
        // Only positive values are negated, so running the upgrade again does nothing more: 18
        // becomes -18, while -18 and 0 stay as they are.
        if (ndsSum.signum() > 0) {
            ndsSumProperty.setBigDecimalValue(ndsSum.negate());
        }

        BigDecimal ndsSumFiscal = ndsSumFiscalProperty.getBigDecimalValue();
        if (ndsSumFiscal.signum() > 0) {
            ndsSumFiscalProperty.setBigDecimalValue(ndsSumFiscal.negate());
        }

        // True whenever both properties exist, even if neither value needed flipping.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue itemSaleEvent) {
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "ItemSaleEventStornoNdsSumAndNdsSumFiscalSignAdapter";
    }

}
