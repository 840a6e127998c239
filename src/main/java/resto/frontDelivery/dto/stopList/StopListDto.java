/*
 * Stop list of a delivery terminal as its plugin sends it: the items with their balances and, for a
 * partial update, the products taken off the stop list. A full update replaces the whole list.
 */
package resto.frontDelivery.dto.stopList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.frontDelivery.dto.product.ProductDto;

@DataClass
public class StopListDto {

    private boolean fullUpdate;
    @NotNull
    private List<StopListItemDto> items;
    @NotNull
    private List<ProductDto> excludedProducts;

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    @NotNull
    public List<StopListItemDto> getItems() {
        return items;
    }

    @NotNull
    public List<ProductDto> getExcludedProducts() {
        return excludedProducts;
    }

    @ConstructorWithoutArgs(publicInSharp = true)
    public StopListDto() {
        this.items = new ArrayList<>();
        this.excludedProducts = new ArrayList<>();
    }
}
