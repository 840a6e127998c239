/*
 * Holds an immutable product group id and name, set once by the constructor and read through
 * getters; unlike ProductDto it defines no toString.
 */
package resto.frontDelivery.dto.product;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;

@DataClass
public class ProductGroupDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid productGroupId;
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private final String name;

    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductGroupDto() {
        // Final fields must be assigned in every constructor, so both start as null here.
        productGroupId = null;
        name = null;
    }

    public ProductGroupDto(@org.jetbrains.annotations.NotNull Guid productGroupId,
            @org.jetbrains.annotations.NotNull String name) {
        // Values are stored as passed, with no null check.
        this.productGroupId = productGroupId;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductGroupId() {
        return productGroupId;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }
}
