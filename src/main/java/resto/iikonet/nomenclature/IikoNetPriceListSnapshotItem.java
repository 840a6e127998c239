/*
 * State of one product's price-list entry as last exported: base price, per-terminal prices,
 * prohibited terminals and menu inclusion. Instances are created with changed set to true, and the
 * setters never update that flag. Callers that modify an item must also call setChanged themselves
 * for the change to be tracked.
 */
package resto.iikonet.nomenclature;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.persistence.Access;
import javax.persistence.AccessType;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.terminal.DeliveryTerminal;

@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(value = AccessType.FIELD)
public class IikoNetPriceListSnapshotItem {
    /**
     * Продукт для которого выгружен прайс
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;
    /**
     * Base price of the product, kept apart from the per-terminal prices.
     */
    @NotNull
    private BigDecimal price;

    /**
     * включен ли товар в меню
     */
    private boolean includedInMenu;

    /**
     * Price per delivery terminal, kept in a HashMap and so keyed by the terminal's equals and
     * hashCode.
     */
    @NotNull
    private HashMap<DeliveryTerminal, BigDecimal> customTerminalPrices;

    /**
     * Delivery terminals listed as prohibited for this product.
     */
    @NotNull
    private DeliveryTerminal[] prohibitedTerminals;

    /**
     * показывает, изменился ли товар в части цены/запрещенных ТД/добавления в соствав меню.
     */
    private boolean changed;

    @ConstructorWithoutArgs
    protected IikoNetPriceListSnapshotItem() {
        // Конструктор для Hibernate.
        this.product = null;
        // These fields are nulled here and expected to be filled by the loader, so the @NotNull
        // contracts hold only after loading.
        this.price = null;
        this.customTerminalPrices = null;
        this.prohibitedTerminals = null;
    }

    public IikoNetPriceListSnapshotItem(@NotNull Product product,
                                        @NotNull BigDecimal price,
                                        @NotNull HashMap<DeliveryTerminal, BigDecimal> customTerminalPrices,
                                        @NotNull DeliveryTerminal[] prohibitedTerminals,
                                        boolean includedInMenu) {
        this.product = product;
        this.price = price;
        this.includedInMenu = includedInMenu;
        this.customTerminalPrices = customTerminalPrices;
        this.prohibitedTerminals = prohibitedTerminals;
        // A newly built item always starts as changed, so an entry not seen before counts as a
        // change.
        changed = true;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Replaces the price without touching changed.
     */
    public void setPrice(@NotNull BigDecimal price) {
        this.price = price;
    }

    public boolean isIncludedInMenu() {
        return includedInMenu;
    }

    public void setIncludedInMenu(boolean includedInMenu) {
        this.includedInMenu = includedInMenu;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @NotNull
    public HashMap<DeliveryTerminal, BigDecimal> getCustomTerminalPrices() {
        // Returns the stored map itself, so edits through it change this item directly.
        return customTerminalPrices;
    }

    /**
     * Keeps the caller's map reference rather than a copy.
     */
    public void setCustomTerminalPrices(@NotNull HashMap<DeliveryTerminal, BigDecimal> customTerminalPrices) {
        this.customTerminalPrices = customTerminalPrices;
    }

    @NotNull
    public DeliveryTerminal[] getProhibitedTerminals() {
        // Returns the stored array itself, so writing to its elements changes this item.
        return prohibitedTerminals;
    }

    public void setProhibitedTerminals(@NotNull DeliveryTerminal[] prohibitedTerminals) {
        this.prohibitedTerminals = prohibitedTerminals;
    }
}
