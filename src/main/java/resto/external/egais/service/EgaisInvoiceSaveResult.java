/*
 * Holds the outcome of saving an EGAIS invoice: whether it was saved, the suggested number and the
 * messages taken from a document validation result. It also holds four product-keyed maps: alc
 * codes to remove and to add, and supplier price-list items to remove and to add. Both
 * constructors start the four maps empty. Callers then fill the maps through the getters or
 * replace them through the setters.
 */
package resto.external.egais.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentValidationResult;
import resto.back.store.Product;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.DataClass;

@DataClass
public class EgaisInvoiceSaveResult {

    /**
     * False unless set from a valid validation result or through the setter.
     */
    private boolean invoiceSaved;
    @Nullable
    private String otherSuggestedNumber;
    @Nullable
    private String errorMessage;
    @Nullable
    private String additionalInfo;

    /**
     * Each of the four maps is non-null after either constructor, and a setter call stores the
     * given map by reference.
     */
    @NotNull
    private Map<Product, String> productsWithAlcCodeToRemove;
    @NotNull
    private Map<Product, String> productsWithAlcCodeToAdd;
    @NotNull
    private Map<Product, SupplierPriceListItem> priceItemsToRemove;
    @NotNull
    private Map<Product, SupplierPriceListItem> priceItemsToAdd;

    /**
     * No messages, not saved, and four separate empty maps, so no map is shared with another
     * instance.
     */
    @SuppressWarnings("unused")
    protected EgaisInvoiceSaveResult() {
        this.invoiceSaved = false;
        this.productsWithAlcCodeToRemove = Maps.newHashMap();
        this.productsWithAlcCodeToAdd = Maps.newHashMap();
        this.priceItemsToRemove = Maps.newHashMap();
        this.priceItemsToAdd = Maps.newHashMap();
    }

    /**
     * Copies the validity flag and the three message fields at construction; later changes to the
     * validation result are not reflected here.
     */
    public EgaisInvoiceSaveResult(@NotNull DocumentValidationResult result) {
        this.invoiceSaved = result.isValid();
        this.otherSuggestedNumber = result.getOtherSuggestedNumber();
        this.errorMessage = result.getErrorMessage();
        this.additionalInfo = result.getAdditionalInfo();
        this.productsWithAlcCodeToRemove = Maps.newHashMap();
        this.productsWithAlcCodeToAdd = Maps.newHashMap();
        this.priceItemsToRemove = Maps.newHashMap();
        this.priceItemsToAdd = Maps.newHashMap();
    }

    public boolean isInvoiceSaved() {
        return invoiceSaved;
    }

    public void setInvoiceSaved(boolean invoiceSaved) {
        this.invoiceSaved = invoiceSaved;
    }

    @Nullable
    public String getOtherSuggestedNumber() {
        return otherSuggestedNumber;
    }

    public void setOtherSuggestedNumber(@Nullable String otherSuggestedNumber) {
        this.otherSuggestedNumber = otherSuggestedNumber;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(@Nullable String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Returns the live map, so adding entries through a getter changes this result directly.
     */
    @NotNull
    public Map<Product, String> getProductsWithAlcCodeToRemove() {
        return productsWithAlcCodeToRemove;
    }

    /**
     * Replaces the whole map instead of merging into it.
     */
    public void setProductsWithAlcCodeToRemove(@NotNull Map<Product, String> productsWithAlcCodeToRemove) {
        this.productsWithAlcCodeToRemove = productsWithAlcCodeToRemove;
    }

    @NotNull
    public Map<Product, String> getProductsWithAlcCodeToAdd() {
        return productsWithAlcCodeToAdd;
    }

    public void setProductsWithAlcCodeToAdd(@NotNull Map<Product, String> productsWithAlcCodeToAdd) {
        this.productsWithAlcCodeToAdd = productsWithAlcCodeToAdd;
    }

    @NotNull
    public Map<Product, SupplierPriceListItem> getPriceItemsToRemove() {
        return priceItemsToRemove;
    }

    public void setPriceItemsToRemove(@NotNull Map<Product, SupplierPriceListItem> priceItemsToRemove) {
        this.priceItemsToRemove = priceItemsToRemove;
    }

    @NotNull
    public Map<Product, SupplierPriceListItem> getPriceItemsToAdd() {
        return priceItemsToAdd;
    }

    public void setPriceItemsToAdd(@NotNull Map<Product, SupplierPriceListItem> priceItemsToAdd) {
        this.priceItemsToAdd = priceItemsToAdd;
    }
}
