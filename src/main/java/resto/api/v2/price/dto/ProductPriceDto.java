/*
 * Forms one entry of the v2/price response: a department, a product and an optional size as UUIDs,
 * plus every price-list item of that combination. PriceListApiService builds one instance per
 * group of items, and each item becomes a ProductPriceItemDto in the group's order. Jackson
 * serializes the fields directly.
 */
package resto.api.v2.price.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductPriceDto {

    private UUID departmentId;
    private UUID productId;
    @Nullable
    private UUID productSizeId;
    private List<ProductPriceItemDto> prices;

    /**
     * No-argument constructor for reflective instantiation; it leaves every field null.
     */
    protected ProductPriceDto() {
    }

    /**
     * The key's department and product must be set, since their ids are read without a null check.
     * A key without a size gives a null productSizeId.
     */
    public ProductPriceDto(PriceListItemKey priceListItemKey, List<PriceListItem> priceListItems) {
        this.departmentId = priceListItemKey.getDepartment().getId().toUUID();
        this.productId = priceListItemKey.getProduct().getId().toUUID();
        this.productSizeId = priceListItemKey.getProductSize() == null
                ? null : priceListItemKey.getProductSize().getId().toUUID();
        this.prices = priceListItems.stream().map(ProductPriceItemDto::new).collect(Collectors.toList());
    }

    public UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(UUID departmentId) {
        this.departmentId = departmentId;
    }

    public UUID getProductId() {
        return productId;
    }

    public void setProductId(UUID productId) {
        this.productId = productId;
    }

    @Nullable
    public UUID getProductSizeId() {
        return productSizeId;
    }

    public void setProductSizeId(@Nullable UUID productSizeId) {
        this.productSizeId = productSizeId;
    }

    public List<ProductPriceItemDto> getPrices() {
        return prices;
    }

    public void setPrices(List<ProductPriceItemDto> prices) {
        this.prices = prices;
    }
}
