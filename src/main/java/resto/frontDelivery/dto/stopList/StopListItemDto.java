/*
 * A product on a delivery terminal's stop list with the balance left of it.
 */
package resto.frontDelivery.dto.stopList;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.frontDelivery.dto.product.ProductDto;

@DataClass
public class StopListItemDto {

    @NotNull
    private ProductDto product;
    @Nullable
    private BigDecimal balance;

    @ConstructorWithoutArgs(publicInSharp = true)
    public StopListItemDto() {
    }

    @NotNull
    public ProductDto getProduct() {
        return product;
    }

    @Nullable
    public BigDecimal getBalance() {
        return balance;
    }
}
