/*
 * Holds a product in a store together with its current and minimum levels. It copies the product's
 * id, name, number and parent group name, plus the store name, at construction. Every field is
 * final and no setter exists, so an instance keeps the values it was built with.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class TopIngredientDto {

    @Nullable
    private final String productGroupName;

    @NotNull
    private final Guid productId;

    @NotNull
    private final String productName;

    @Nullable
    private final String productNum;

    @NotNull
    private final String storeName;

    @NotNull
    private final BigDecimal currentLevel;

    @NotNull
    private final BigDecimal minimumLevel;

    @ConstructorWithoutArgs
    protected TopIngredientDto() {
        productGroupName = null;
        productId = null;
        productName = null;
        productNum = null;
        storeName = null;
        currentLevel = null;
        minimumLevel = null;
    }

    public TopIngredientDto(@NotNull Product product, @NotNull Store store, @NotNull BigDecimal currentLevel,
                            @NotNull BigDecimal minimumLevel) {
        this.productId = product.getId();
        this.productName = product.getName();
        this.productNum = product.getNum();
        // The group name is null when the product has no parent group, and productNum is the only
        // other field annotated as nullable.
        ProductGroup parent = product.getParent();
        this.productGroupName = (parent == null) ? null : parent.getName();
        this.storeName = store.getName();
        // Both levels are kept exactly as passed, and nothing here compares currentLevel with
        // minimumLevel.
        this.currentLevel = currentLevel;
        this.minimumLevel = minimumLevel;
    }

    @Nullable
    public String getProductGroupName() {
        return productGroupName;
    }

    @NotNull
    public Guid getProductId() {
        return productId;
    }

    @NotNull
    public String getProductName() {
        return productName;
    }

    @Nullable
    public String getProductNum() {
        return productNum;
    }

    @NotNull
    public String getStoreName() {
        return storeName;
    }

    @NotNull
    public BigDecimal getCurrentLevel() {
        return currentLevel;
    }

    @NotNull
    public BigDecimal getMinimumLevel() {
        return minimumLevel;
    }
}
