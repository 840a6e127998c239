/*
 * Records one line of a past order: identity, product and optional size, quantities, price, totals
 * before and after discounts, VAT figures, up to five local tax slots, timestamps and cooking
 * place. Objects come from the implicit constructor with every reference null and isMainDish
 * false, and are then filled through setters. Related money values are written in pairs through
 * setSum and setVat. The localTaxInfo accessors implement WithLocalTaxInfo, so tax code can read
 * or fill the slots through that interface alone.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.sales.DiscountSums;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.WithLocalTaxInfo;
import resto.config.RestaurantSection;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class PastOrderItem implements WithLocalTaxInfo {
    /**
     * Despite the NotNull markers, this and the other marked fields stay null until their setters
     * run, because nothing here assigns defaults.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;
    /**
     * Both sums are written only together by setSum, so a caller updating one total must pass the
     * other as well.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumWithDiscounts;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumWithoutDiscounts;
    /**
     * Amount and payableAmount have separate setters and nothing here keeps them consistent with
     * each other.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal payableAmount;
    /**
     * Price is stored on its own; no method here derives the sums from price and amount, so
     * changing one value does not update the others.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;
    /**
     * Null when the product is sold without a size.
     */
    @Nullable
    private ProductSize productSize;
    /**
     * Read and written through getIsMainDish and setIsMainDish rather than an isMainDish-style
     * getter.
     */
    private boolean isMainDish;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal vatRate;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal vatSum;
    /**
     * Kept apart from vatSum and set by its own setter, so the two VAT figures may differ.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal ndsSumFiscal;
    /**
     * Marked DefaultNull and Nullable; callers must allow for a missing tax category.
     */
    @DefaultNull
    @Nullable
    private Guid taxCategoryId;
    /**
     * Five independent tax slots, each of which may be null; the numbered accessors below map
     * one-to-one onto them.
     */
    @Nullable
    private LocalTaxInfo localTaxInfo1;
    @Nullable
    private LocalTaxInfo localTaxInfo2;
    @Nullable
    private LocalTaxInfo localTaxInfo3;
    @Nullable
    private LocalTaxInfo localTaxInfo4;
    @Nullable
    private LocalTaxInfo localTaxInfo5;
    @Nullable
    private Guid sourceEventId;
    /**
     * Unlike the other timestamps, openTime passes through DateUtils.copyDate both when set and
     * when read.
     */
    private Date openTime;
    private Date printTime;
    private Date deliverTime;
    /**
     * Carries no nullability marker and stays null until setCookingPlace is called.
     */
    private RestaurantSection cookingPlace;
    /**
     * Null when no discount breakdown has been attached.
     */
    @DefaultNull
    @Nullable
    private DiscountSums discountSums;

    /**
     * This setter has no NotNull marker, though getId declares a non-null result.
     */
    public void setId(Guid id) {
        this.id = id;
    }

    public @org.jetbrains.annotations.NotNull Guid getId() {
        return this.id;
    }

    public void setPayableAmount(@org.jetbrains.annotations.NotNull BigDecimal payableAmount) {
        this.payableAmount = payableAmount;
    }

    /**
     * The first argument is the total before discounts and the second is the total after them;
     * both are BigDecimal, so passing them in the wrong order compiles and silently swaps the
     * totals.
     */
    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sumWithoutDiscounts, @org.jetbrains.annotations.NotNull BigDecimal sumWithDiscounts) {
        this.sumWithoutDiscounts = sumWithoutDiscounts;
        this.sumWithDiscounts = sumWithDiscounts;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSumWithDiscounts() {
        return this.sumWithDiscounts;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSumWithoutDiscounts() {
        return this.sumWithoutDiscounts;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getAmount() {
        return this.amount;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getPayableAmount() {
        return this.payableAmount;
    }

    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getPrice() {
        return this.price;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product){
        this.product = product;
    }

    public @org.jetbrains.annotations.NotNull Product getProduct(){
        return this.product;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public @Nullable ProductSize getProductSize() { return this.productSize; }

    public void setIsMainDish(boolean isMainDish) {
        this.isMainDish = isMainDish;
    }

    public boolean getIsMainDish() {
        return this.isMainDish;
    }

    /**
     * The rate comes first and the sum second, and both are replaced in one call.
     */
    public void setVat(@org.jetbrains.annotations.NotNull BigDecimal vatRate, @org.jetbrains.annotations.NotNull BigDecimal vatSum) {
        this.vatRate = vatRate;
        this.vatSum = vatSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getVatRate() {
        return this.vatRate;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getVatSum() {
        return this.vatSum;
    }

    /**
     * These numbered getters and setters implement WithLocalTaxInfo, each reading or replacing one
     * slot.
     */
    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }

    /**
     * Null when the item is not tied to a source event.
     */
    public void setSourceEventId(@Nullable Guid sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public @Nullable Guid getSourceEventId() {
        return sourceEventId;
    }

    /**
     * The stored value goes through DateUtils.copyDate on read as well as on write.
     */
    public Date getOpenTime() {
        return DateUtils.copyDate(openTime);
    }

    public void setOpenTime(Date openTime) {
        this.openTime = DateUtils.copyDate(openTime);
    }

    /**
     * Returns the stored Date directly, whereas setPrintTime passes its argument through
     * DateUtils.copyDate.
     */
    public Date getPrintTime() {
        return printTime;
    }

    public void setPrintTime(Date printTime) {
        this.printTime = DateUtils.copyDate(printTime);
    }

    /**
     * Returns the stored Date directly, like getPrintTime; only setDeliverTime goes through
     * DateUtils.copyDate.
     */
    public Date getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(Date deliverTime) {
        this.deliverTime = DateUtils.copyDate(deliverTime);
    }

    /**
     * May return null, so callers must check before reading any discount totals.
     */
    public @Nullable DiscountSums getDiscountSums() {
        return discountSums;
    }

    public void setDiscountSums(@Nullable DiscountSums discountSums) {
        this.discountSums = discountSums;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getNdsSumFiscal() {
        return ndsSumFiscal;
    }

    public void setNdsSumFiscal(@org.jetbrains.annotations.NotNull BigDecimal ndsSumFiscal) {
        this.ndsSumFiscal = ndsSumFiscal;
    }

    public @Nullable Guid getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(@Nullable Guid taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }
}
