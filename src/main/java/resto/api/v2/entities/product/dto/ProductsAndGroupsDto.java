/*
 * Pair of a products part and a product groups part of one request or answer of the v2 products
 * API (for example ids to delete, or the deleted products and groups). Jackson reads and writes
 * the fields directly.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductsAndGroupsDto<P, G> {

    @Nullable
    private P products;

    @Nullable
    private G productGroups;

    public ProductsAndGroupsDto(@Nullable P products, @Nullable G productGroups) {
        this.products = products;
        this.productGroups = productGroups;
    }
}
