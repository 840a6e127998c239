/*
 * Holds an immutable pair of product id and name; both fields are final and set only by the
 * constructors, with no setters.
 */
package resto.frontDelivery.dto.product;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;

@DataClass
public class ProductDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid productId;
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private final String name;

    /**
     * Sets both fields to null, since final fields require an assignment in every constructor.
     */
    protected ProductDto() {
        productId = null;
        name = null;
    }

    public ProductDto(@org.jetbrains.annotations.NotNull Guid productId, @org.jetbrains.annotations.NotNull String name) {
        this.productId = productId;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductId() {
        return productId;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Each %s prints the value's toString, or null when the value is null; a name of Soup
        // gives ProductDto{productId=<id>, name='Soup'}.
        return String.format("ProductDto{" +
                "productId=%s, " +
                "name='%s'" +
                '}', productId, name);
    }
}
