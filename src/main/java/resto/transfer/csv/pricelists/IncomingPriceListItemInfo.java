/*
 * Mutable holder for one resolved incoming price list line: the product it applies to, the id of
 * the chosen container, and an optional cost price and allowable price deviation. The container is
 * kept only as its Guid, not as a Container object. The product and container id are marked not
 * null, while both prices may be left null.
 */
package resto.transfer.csv.pricelists;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.Guid;

public class IncomingPriceListItemInfo {

    @NotNull
    private Product nativeProduct;
    @NotNull
    private Guid containerId;

    @Nullable
    private BigDecimal costPrice;
    @Nullable
    private BigDecimal allowablePriceDeviation;

    /**
     * Stores the arguments as given; setters can replace any of them later, so one holder can be
     * adjusted after construction.
     */
    public IncomingPriceListItemInfo(@NotNull Product nativeProduct, @NotNull Guid containerId,
                                     @Nullable BigDecimal costPrice, @Nullable BigDecimal allowablePriceDeviation) {
        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
        this.costPrice = costPrice;
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    @NotNull
    public Product getNativeProduct() {
        return nativeProduct;
    }

    public void setNativeProduct(@NotNull Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    @NotNull
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@NotNull Guid containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public BigDecimal getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(@Nullable BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    @Nullable
    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    public void setAllowablePriceDeviation(@Nullable BigDecimal allowablePriceDeviation) {
        this.allowablePriceDeviation = allowablePriceDeviation;
    }
}
