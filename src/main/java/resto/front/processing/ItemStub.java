/*
 * Holds one document line in a form shared by different document processors: a product with
 * optional size and store, an amount and amount factor, money sums, an NDS rate and up to five
 * local tax slots. Processors fill a stub through its setters and then turn it into a typed line,
 * as InternalTransferProcessor.createNewItem does with the product and amount. The NDS rate can
 * only be set through the processor that will use the stub, so a processor without NDS support
 * leaves it at zero.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithSplitVat;
import resto.utils.DecimalUtils;

/**
 * Обобщенный класс позиции документа. Обобщает документы разных типов, например
 *  внутренне перемещение - {@link resto.back.store.InternalTransferItem}
 */
class ItemStub implements WithSplitVat, WithLocalTaxInfo {
    private Store store;

    private Product product;

    private ProductSize productSize;

    /**
     * Has no default and stays null until setAmountFactor is called, unlike the amount and sum
     * fields, which start at zero.
     */
    private BigDecimal amountFactor;

    /*
       Сумма и количество
     */

    /**
     * Ставка НДС позиции; задаётся через {@link #setNdsPercentIfSupported(java.math.BigDecimal, resto.front.processing.DocumentProcessor)},
     * только если процессор документа поддерживает НДС
     */
    private BigDecimal ndsPercent = BigDecimal.ZERO;

    private boolean splitVat;

    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }

    /**
     * Кол-во блюда/полуфабриката.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Сумма блюда/полуфабриката
     */
    private BigDecimal sum = BigDecimal.ZERO;

    private BigDecimal discountSum = BigDecimal.ZERO;

    /**
     * Сумма НДС
     */
    private BigDecimal ndsSum = BigDecimal.ZERO;

    /**
     * The five slots are independent and may each stay null. Setting one never affects the others.
     */
    @Nullable private LocalTaxInfo localTaxInfo1;

    @Nullable private LocalTaxInfo localTaxInfo2;

    @Nullable private LocalTaxInfo localTaxInfo3;

    @Nullable private LocalTaxInfo localTaxInfo4;

    @Nullable private LocalTaxInfo localTaxInfo5;

    /**
     * The constructor is protected and sets nothing, so store, product and size start as null and
     * must be set by the caller.
     */
    protected ItemStub() {}

    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    /* ***************** Суммы *************** */

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    /**
     * The processor decides the rate: if it does not support NDS the call is silently dropped and
     * the previous value, zero by default, stays. With InternalTransferProcessor, passing 18 still
     * leaves the rate at 0.
     */
    public void setNdsPercentIfSupported(BigDecimal ndsPercent, @NotNull DocumentProcessor<?, ?, ?, ?> documentProcessor) {
        if (documentProcessor.isNdsSupported())
            this.ndsPercent = ndsPercent;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }

    @NotNull
    public BigDecimal getAmount() {
        // The setters store whatever they are given, including null. Only the getters run the
        // value through DecimalUtils.guardNulls, and they are declared NotNull.
        return DecimalUtils.guardNulls(amount);
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return DecimalUtils.guardNulls(sum);
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(discountSum);
    }

    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @NotNull
    public BigDecimal getNdsSum() {
        return DecimalUtils.guardNulls(ndsSum);
    }

    public void setNdsSum(BigDecimal ndsSum) {
        this.ndsSum = ndsSum;
    }
}
