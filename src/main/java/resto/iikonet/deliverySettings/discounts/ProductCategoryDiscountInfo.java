/*
 * Discount percent a discount card type gives on one product category, as sent to the cloud
 * service.
 */
package resto.iikonet.deliverySettings.discounts;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductCategory;

public class ProductCategoryDiscountInfo {
    @NotNull
    private final UUID categoryId;
    private final String categoryName;
    private final BigDecimal percent;

    public ProductCategoryDiscountInfo(@NotNull ProductCategory category, BigDecimal percent) {
        this.categoryId = category.getId().toUUID();
        this.categoryName = category.getName();
        this.percent = percent;
    }
}
