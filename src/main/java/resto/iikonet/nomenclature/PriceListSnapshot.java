/*
 * Pairs each product's price-list snapshot item with the highest price-list replica revision that
 * the snapshot covers. It can only be built inside this package.
 */
package resto.iikonet.nomenclature;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;

public class PriceListSnapshot {
    /**
     * Содержимое снапшота
     */
    @NotNull
    private final HashMap<Product, IikoNetPriceListSnapshotItem> items;

    /**
     * Максимальная версия реплики прайс листа, включенная в снапшот
     */
    private final int maxImportedRevision;

    /**
     * The given map is stored as it is, without copying.
     */
    PriceListSnapshot(@NotNull HashMap<Product, IikoNetPriceListSnapshotItem> items, int maxImportedRevision) {
        this.items = items;
        this.maxImportedRevision = maxImportedRevision;

    }

    @NotNull
    public HashMap<Product, IikoNetPriceListSnapshotItem> getItems() {
        // Returns the live map, so changes made through it alter the snapshot.
        return items;
    }

    public int getMaxImportedRevision() {
        return maxImportedRevision;
    }
}
