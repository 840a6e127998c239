/*
 * Copies a delivery order item and its modifiers into a tree of PreferredDishesItem objects, and
 * defines when two such dishes count as the same. Two dishes are equal when they have the same
 * product, the same size or no size on either, and the same number of modifiers. Each
 * modifier must also be found in the other dish by product and numerically equal amount. hashCode
 * uses only the product id, so equal items always share a hash.
 */
package resto.delivery.services.history;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSize;
import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;

@DataClass
public class PreferredDishesItem {

    @NotNull
    private final Guid id;

    @NotNull
    private final BigDecimal amount;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final ProductGroup productGroup;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final ProductSize productSize;

    @NotNull
    private final List<PreferredDishesItem> modifiers = Lists.newArrayList();

    /**
     * Gives a fresh Guid and a zero amount but no product, so equals and hashCode would throw a
     * NullPointerException on such an instance.
     */
    protected PreferredDishesItem() {
        id = Guid.next();
        amount = BigDecimal.ZERO;
        product = null;
        this.productGroup = null;
        this.productSize = null;
    }

    /**
     * Top-level items have no product group. Their modifiers become child items one level deep,
     * because the modifier constructor adds no children of its own.
     */
    public PreferredDishesItem(@Arg("item") @NotNull final DeliveryOrderItem item) {
        id = item.getId();
        amount = item.getAmount();
        product = item.getProduct();

        for(final DeliveryOrderItemModifier modifierOrigin : item.getModifiers()) {
            modifiers.add(new PreferredDishesItem(modifierOrigin));
        }

        this.productGroup = null;
        this.productSize = item.getSize();
    }

    /**
     * Modifier items keep their modifier group and always have an empty modifiers list.
     */
    public PreferredDishesItem(@Arg("item") @NotNull final DeliveryOrderItemModifier item) {
        id = item.getId();
        amount = item.getAmount();
        product = item.getProduct();
        this.productGroup = item.getModifierGroup();
        this.productSize = item.getSize();
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @NotNull
    public ProductGroup getProductGroup() {
        return productGroup;
    }

    @NotNull
    public List<PreferredDishesItem> getModifiers() {
        return modifiers;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check runs first, so an item sold by balance still equals itself.
        if (this == obj) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;

        final PreferredDishesItem dishParameter = (PreferredDishesItem) obj;

        // Items of products sold by balance never count as equal
        if (product.isUseBalanceForSell()) {
            return false;
        }

        if (!product.equals(dishParameter.getProduct())) {
            return false;
        }

        // Sizes are compared when either item has one. An item without a size matches only an
        // item that has no size either.
        if (productSize != null || dishParameter.productSize != null) {
            if (productSize == null || dishParameter.productSize == null) {
                return false;
            }

            if (!productSize.equals(dishParameter.productSize)) {
                return false;
            }
        }

        // For example, a dish with cheese ×2 and a dish with cheese ×1 have the same count but
        // fail containModifier because their amounts differ.
        if (modifiers.size() != dishParameter.getModifiers().size()) {
            return false;
        }

        for(final PreferredDishesItem modifier : modifiers) {
            if (!containModifier(dishParameter, modifier)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scans the other dish's modifiers for the same product with an equal amount. compareTo is
     * used, so 1.0 and 1.00 match, which BigDecimal.equals would not allow.
     */
    private boolean containModifier(final PreferredDishesItem dishParameter, final PreferredDishesItem modifier) {
        boolean isFound = false;
        for(final PreferredDishesItem modifierInResult : dishParameter.getModifiers()) {
            if (modifier.getProduct().equals(modifierInResult.getProduct())) {
                if (modifier.getAmount().compareTo(modifierInResult.getAmount()) == 0) {
                    isFound = true;
                    break;
                }
            }
        }

        if (isFound) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Only product.getId() feeds the hash, giving 7 * 31 + that hash code. Items that are
        // equal share a product, so their hashes agree.
        int hash = 7;
        hash = 31 * hash + product.getId().hashCode();
        return hash;
    }
}
