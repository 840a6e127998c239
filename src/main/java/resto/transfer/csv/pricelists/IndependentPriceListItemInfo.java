/*
 * Holds one imported row: product, container id and optional cost price and allowable deviation.
 * Prices may still be null so removeMatchedItems can fill them from a matching existing item.
 * toItem then turns the row into a stored price-list item.
 */
package resto.transfer.csv.pricelists;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.db.Guid;
import resto.utils.DecimalUtils;

public class IndependentPriceListItemInfo extends IncomingPriceListItemInfo {

    public IndependentPriceListItemInfo(@NotNull Product nativeProduct, @NotNull Guid containerId, @Nullable BigDecimal costPrice, @Nullable BigDecimal allowablePriceDeviation) {
        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
    }

    /**
     * Prices that stay null, because no existing item matched, are passed through guardNulls
     * before the item is built.
     */
    public IndependentPriceListItem toItem() {
        return new IndependentPriceListItem(getNativeProduct(), getContainerId(),
                DecimalUtils.guardNulls(getCostPrice()), DecimalUtils.guardNulls(getAllowablePriceDeviation()));
    }

    @Override
    public String toString() {
        // Lists the same four values the row carries, which helps identify a failing row in logs
        // or messages.
        return MoreObjects.toStringHelper(this)
                .add("product", getNativeProduct())
                .add("containerId", getContainerId())
                .add("costPrice", getCostPrice())
                .add("allowablePriceDeviation", getAllowablePriceDeviation())
                .toString();
    }
}
