/*
 * Turns a sales document line into an exported sale item that carries price, sum and VAT figures.
 * It can also fill a write-off line whose money fields are zero. toExternal creates a fresh item
 * and marks it as a sale with a self write-off type. It sets product, amount, container and store
 * through inherited setters, then copies the line's price, discounted sum, VAT sum and VAT
 * percent. Every money field starts as null on a new instance.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.SalesDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.transfer.MappingConst;

@DataClass
public class ExternalSaleDocumentItem extends ExternalSaleBaseItem {

    @DefaultNull
    private BigDecimal priceWithNds;

    @DefaultNull
    private BigDecimal sumWithNds;

    @DefaultNull
    private BigDecimal nds;

    @DefaultNull
    private BigDecimal ndsPercent;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalSaleDocumentItem() {
    }

    /**
     * Marks the item as a write-off and passes a null container. Price, sum and VAT are set to
     * zero, but ndsPercent is left as it was, which is null on a fresh instance.
     */
    public void initWriteoff(@NotNull Product product, @NotNull BigDecimal writeoffAmount) {
        setOperationType(MappingConst.SALE_DOCUMENT_WRITEOFF.getId());
        setProduct(product, writeoffAmount, null);
        priceWithNds = BigDecimal.ZERO;
        sumWithNds = BigDecimal.ZERO;
        nds = BigDecimal.ZERO;
    }

    @NotNull
    public static ExternalSaleDocumentItem toExternal(@NotNull SalesDocumentItem item) {
        ExternalSaleDocumentItem extSaleItem = new ExternalSaleDocumentItem();
        extSaleItem.setOperationType(MappingConst.SALE_DOCUMENT_SALE.getId());
        extSaleItem.setWriteoffType(MappingConst.SALE_DOCUMENT_WRITEOFF_SELF.getId());
        // The store is set after the product so that the store and department fields filled by
        // setStore come from the document line.
        extSaleItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());

        extSaleItem.setStore(item.getStore());
        extSaleItem.priceWithNds = item.getPrice();
        // sumWithNds takes the sum after discount as stored on the line, so it is not recomputed
        // from priceWithNds and the amount.
        extSaleItem.sumWithNds = item.getSumAfterDiscount();
        extSaleItem.nds = item.getSumNds();
        extSaleItem.ndsPercent = item.getNdsPercent();

        return extSaleItem;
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

}
