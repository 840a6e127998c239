/*
 * Holds one imported supplier price row: the inherited native product, container and optional
 * price values, plus the supplier's own product. Once merging is done, it converts the row into a
 * SupplierPriceListItem.
 */
package resto.transfer.csv.suppliers;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.Guid;
import resto.transfer.csv.pricelists.IncomingPriceListItemInfo;
import resto.utils.DecimalUtils;

public class SupplierPriceListItemInfo extends IncomingPriceListItemInfo {
    /**
     * Together with the native product, this forms the key removeMatchedItems uses to find the
     * existing items this row replaces.
     */
    @NotNull
    private Product supplierProduct;

    public SupplierPriceListItemInfo(@NotNull Product nativeProduct,
                                     @NotNull Product supplierProduct,
                                     @NotNull Guid containerId,
                                     @Nullable BigDecimal costPrice,
                                     @Nullable BigDecimal allowablePriceDeviation) {
        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
        this.supplierProduct = supplierProduct;
    }

    /**
     * Call this only after removeMatchedItems has had the chance to fill blank price values. A
     * cost price or deviation that is still null goes through DecimalUtils.guardNulls before the
     * item is built.
     */
    public SupplierPriceListItem toItem() {
        return new SupplierPriceListItem(getNativeProduct(), supplierProduct, getContainerId(),
                DecimalUtils.guardNulls(getCostPrice()), DecimalUtils.guardNulls(getAllowablePriceDeviation()));
    }

    @NotNull
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@NotNull Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    /**
     * Lists the same five values the item is built from, which appear in logs and error detail.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("nativeProduct", getNativeProduct())
            .add("supplierProduct", supplierProduct)
            .add("containerId", getContainerId())
            .add("costPrice", getCostPrice())
            .add("allowablePriceDeviation", getAllowablePriceDeviation())
            .toString();
    }
}
