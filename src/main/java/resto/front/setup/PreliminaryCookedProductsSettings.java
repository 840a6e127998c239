/*
 * Embedded settings for preliminary cooked products. They cover the layout of the product grid,
 * the products offered there, whether cashiers see cooked counts, and an optional target account.
 * Every field is updatable, and the accessors store and return values directly, with no copying or
 * validation.
 */
package resto.front.setup;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class PreliminaryCookedProductsSettings {

    @Updatable
    @DefaultNumber(4)
    private int productsGridColumnsCount = 4;

    /**
     * Never null by contract. getProducts returns this same list, so changes made through it
     * change the settings directly.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Product> products = new ArrayList<>();

    @Updatable
    @DefaultBool(false)
    private boolean showCookedProductsCountForCashier;

    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Account accountTo;

    public PreliminaryCookedProductsSettings() {
    }

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show up here.
     */
    public PreliminaryCookedProductsSettings(int productsGridColumnsCount,
                                             @org.jetbrains.annotations.NotNull List<Product> products,
                                             boolean showCookedProductsCountForCashier,
                                             Account accountTo) {
        this.productsGridColumnsCount = productsGridColumnsCount;
        this.products = products;
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
        this.accountTo = accountTo;

    }

    public int getProductsGridColumnsCount() {
        return productsGridColumnsCount;
    }

    /**
     * No range check is made, so zero or negative counts are stored as given.
     */
    public void setProductsGridColumnsCount(int productsGridColumnsCount) {
        this.productsGridColumnsCount = productsGridColumnsCount;
    }

    @org.jetbrains.annotations.NotNull
    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(@org.jetbrains.annotations.NotNull List<Product> products) {
        this.products = products;
    }

    public boolean isShowCookedProductsCountForCashier() {
        return showCookedProductsCountForCashier;
    }

    public void setShowCookedProductsCountForCashier(boolean showCookedProductsCountForCashier) {
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }
}
