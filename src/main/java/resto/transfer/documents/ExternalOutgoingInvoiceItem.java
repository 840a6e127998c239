/*
 * Carries one outgoing-invoice line between the internal OutgoingInvoiceItem and its external
 * transfer form. toExternal fills product, amount, container and store through the inherited
 * setters and copies the price, the sum after discount and the nds figures. toInternal goes the
 * other way: it validates the required numbers, resolves product, store and measure unit through a
 * DocumentResolvingStrategy, and rebuilds the nds split. operationType, writeoffType and
 * targetDish are neither read nor written by either conversion.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.ProductHelper;

@DataClass
public class ExternalOutgoingInvoiceItem extends ExternalProductDocumentItem {

    private BigDecimal priceWithNds;
    /**
     * Filled from the item's sum after discount, so any discount is already applied; toInternal
     * refuses a line where it is null.
     */
    private BigDecimal sumWithNds;
    /**
     * Absolute nds amount of the line; when present, toInternal derives the sum without nds by
     * subtraction rather than from the percent.
     */
    private BigDecimal nds;
    private BigDecimal ndsPercent;
    @DefaultNull
    private Integer operationType;
    @DefaultNull
    private Integer writeoffType;
    @DefaultNull
    private ExternalProductItem targetDish;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalOutgoingInvoiceItem() {
    }

    @NotNull
    public static ExternalOutgoingInvoiceItem toExternal(@NotNull OutgoingInvoiceItem item) {
        final ExternalOutgoingInvoiceItem eii = new ExternalOutgoingInvoiceItem();
        // Product, amount and container are set in one call because the container's code and name
        // are looked up in the product's own container list.
        eii.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        eii.setStore(item.getStore());
        eii.priceWithNds = item.getPrice();
        eii.sumWithNds = item.getSumAfterDiscount();
        eii.nds = item.getSumNds();
        eii.ndsPercent = item.getNdsPercent();
        return eii;
    }

    @NotNull
    public OutgoingInvoiceItem toInternal(@NotNull OutgoingInvoice documentInvoice, @NotNull DocumentResolvingStrategy strategy) {
        // Both checks run before any resolution, so a malformed line fails with the invoice's
        // document number in the message rather than with a later null error.
        if (sumWithNds == null) {
            throw new DisplayableException("sumWithNds=null for invoice: " + documentInvoice.getDocumentNumber());
        }
        if (amount == null) {
            throw new DisplayableException("amount=null for invoice: " + documentInvoice.getDocumentNumber());
        }
        Product product = strategy.resolveProduct(this);
        // The invoice's default store takes precedence; the item's own store code and name are
        // only consulted when the invoice has none.
        Store store = documentInvoice.getDefaultStore();
        if (store == null) {
            store = strategy.resolveStore(getStoreCode(), getStoreName());
        }
        // An explicit priceWithNds wins; otherwise the price is derived from amount and sumWithNds
        // through AbstractInvoiceItem.calcPrice.
        BigDecimal price = getPriceWithNds() != null ? getPriceWithNds() : AbstractInvoiceItem.calcPrice(amount, sumWithNds, product, null);
        MeasureUnit measureUnit = strategy.resolveMeasureUnit(this, product.getMainUnit());

        OutgoingInvoiceItem response =
                new OutgoingInvoiceItem(
                        documentInvoice,
                        documentInvoice.getItems().size(),
                        product,
                        ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                        ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                        store,
                        price,
                        getAmount(),
                        getSumWithNds(),
                        measureUnit,
                        measureUnit,
                        null, null);
        // An nds percent sent with the line overrides the product's own rate from
        // ProductHelper.getVatPercent.
        if (ndsPercent != null) {
            response.setNdsPercent(ndsPercent);
        } else {
            response.setNdsPercent(ProductHelper.getVatPercent(product));
        }
        // Runs only after the percent has been set above, so the price without nds follows the
        // chosen rate.
        response.recomputeAndUpdatePriceWithoutNds();
        // Example: sumWithNds 118 and nds 18 give a sum without nds of 100. Without an nds amount,
        // the value comes from StoreUtil using the sum after discount and the percent just set.
        if (nds != null) {
            response.setSumWithoutNds(sumWithNds.subtract(nds));
        } else {
            response.setSumWithoutNds(StoreUtil.getSumWithoutNds(response.getSumAfterDiscount(), response.getNdsPercent()));
        }
        return response;
    }

    public BigDecimal getPriceWithNds() {
        return priceWithNds;
    }

    public void setPriceWithNds(BigDecimal priceWithNds) {
        this.priceWithNds = priceWithNds;
    }

    public BigDecimal getSumWithNds() {
        return sumWithNds;
    }

    public void setSumWithNds(BigDecimal sumWithNds) {
        this.sumWithNds = sumWithNds;
    }

    public BigDecimal getNds() {
        return nds;
    }

    public void setNds(BigDecimal nds) {
        this.nds = nds;
    }

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public void setNdsPercent(BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Integer getWriteoffType() {
        return writeoffType;
    }

    public void setWriteoffType(Integer writeoffType) {
        this.writeoffType = writeoffType;
    }

    public void setTargetDish(final ExternalProductItem targetDish) {
        this.targetDish = targetDish;
    }
}
