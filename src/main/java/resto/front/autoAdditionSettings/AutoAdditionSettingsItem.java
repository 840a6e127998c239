/*
 * Describes one auto-addition item: the product to add, its AutoAdditionType and quantity, and the
 * products that act as its initiators. Items live in the items list of AutoAdditionSettings. An
 * item is removed by setting the deleted flag, so the entry stays stored. The initiator set is
 * final and owned by the item, so callers change it through the returned set rather than by
 * replacing it.
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class AutoAdditionSettingsItem {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private AutoAdditionType autoAdditionType;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal quantity;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Product> initiatorProducts;

    @NotNull
    private boolean deleted; // признак того, что позиция удалена без физического удаления из БД

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AutoAdditionSettingsItem() {
        // Используется для загрузки persisted объекта
        this.initiatorProducts = Sets.newHashSet();
    }

    public AutoAdditionSettingsItem(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull AutoAdditionType autoAdditionType, @org.jetbrains.annotations.NotNull BigDecimal quantity, @org.jetbrains.annotations.NotNull
    Set<Product> initiatorProducts)
    {
        // The caller's set is copied into a fresh HashSet, so later changes to the argument do not
        // reach this item, and initiators equal to each other collapse into one entry.
        this.initiatorProducts = Sets.newHashSet();
        this.product = product;
        this.autoAdditionType = autoAdditionType;
        this.quantity = quantity;
        this.initiatorProducts.addAll(initiatorProducts);
        this.deleted = false;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    @org.jetbrains.annotations.NotNull
    public AutoAdditionType getAutoAdditionType() {
        return autoAdditionType;
    }

    public void setAutoAdditionType(@org.jetbrains.annotations.NotNull AutoAdditionType autoAdditionType) {
        this.autoAdditionType = autoAdditionType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(@org.jetbrains.annotations.NotNull BigDecimal quantity) {
        this.quantity = quantity;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getInitiatorProducts() {
        // Returns the live set, so adding or removing products here changes the item itself.
        return initiatorProducts;
    }

    /**
     * Joins initiator names with commas in HashSet iteration order, which is not fixed. For names
     * A and B the builder holds "A, B, " and stripEnd trims the trailing commas and spaces to give
     * "A, B"; an empty set gives an empty string.
     */
    public String getInitiatorProductsString(){
        StringBuilder builder = new StringBuilder();
        for (Product product : initiatorProducts) {
            builder.append(String.format("%s, ", product.getName()));
        }
        return StringUtils.stripEnd(builder.toString(), ", ");
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
