/*
 * A line of a supplier's EDI answer (order response or despatch advice) that matches no item of
 * the order and no known product. The order keeps such lines XML-serialized as they came: codes,
 * description, amount and unit, prices, sums and comment.
 */
package resto.edi.documents;

import java.math.BigDecimal;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.db.DataClassEntityField;

/**
 * Дополнительная позиция заказа, пришедшая от поставщика.
 */
@DataClassEntityField
public class EdiAdditionalItem {

    /**
     * Held as a primitive int, so it reads 0 until set, while every other field of this class
     * starts as null.
     */
    private int num;

    /**
     * Stored as a String, so leading zeros in a GTIN are kept and nothing here checks its length
     * or check digit.
     */
    @Nullable
    private String gtin;

    // код товара у покупателя
    @Nullable
    private String internalCode;

    // код товара у поставщика
    @Nullable
    private String supplierCode;

    /**
     * Free text from the supplier's line; it is the only human-readable name such a line has,
     * because it matches no known product.
     */
    @Nullable
    private String description;

    /**
     * Unit in which amount is expressed; if it is null, amount has no stated unit here and nothing
     * in this class supplies a default.
     */
    @Nullable
    private MeasureUnit ediAmountUnit;

    // количество в единицах ediAmountUnit
    @Nullable
    private BigDecimal amount;

    // количество в одном месте
    @Nullable
    private BigDecimal onePlaceAmount;

    /**
     * Kept separately from priceVAT; this class never derives one price from the other.
     */
    @Nullable
    private BigDecimal price;

    /**
     * Stored exactly as set, with no rounding or check against price.
     */
    @Nullable
    private BigDecimal priceVAT;

    /**
     * Set independently of amount and price, so it need not equal amount times price; nothing here
     * recomputes or compares it.
     */
    @Nullable
    private BigDecimal sum;

    /**
     * Like sum, it is stored as given and not checked against sum, priceVAT or amount.
     */
    @Nullable
    private BigDecimal sumWithVAT;

    /**
     * Comment text is kept, but toString below does not print it.
     */
    @Nullable
    private String comment;

    public int getNum() {
        return num;
    }

    /**
     * No validation; any int, including 0 or a negative value, is accepted.
     */
    public void setNum(int num) {
        this.num = num;
    }

    @Nullable
    public String getGtin() {
        return gtin;
    }

    public void setGtin(@Nullable String gtin) {
        this.gtin = gtin;
    }

    @Nullable
    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(@Nullable String internalCode) {
        this.internalCode = internalCode;
    }

    @Nullable
    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(@Nullable String supplierCode) {
        this.supplierCode = supplierCode;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public MeasureUnit getEdiAmountUnit() {
        return ediAmountUnit;
    }

    public void setEdiAmountUnit(@Nullable MeasureUnit ediAmountUnit) {
        this.ediAmountUnit = ediAmountUnit;
    }

    @Nullable
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * No check of sign or scale; null clears the amount.
     */
    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * То же количество, что и {@link #setAmount}: оно всегда задается в единицах ediAmountUnit.
     */
    public void setAmountInEdiAmountUnits(@Nullable BigDecimal amount) {
        setAmount(amount);
    }

    @Nullable
    public BigDecimal getOnePlaceAmount() {
        return onePlaceAmount;
    }

    public void setOnePlaceAmount(@Nullable BigDecimal onePlaceAmount) {
        this.onePlaceAmount = onePlaceAmount;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    @Nullable
    public BigDecimal getPriceVAT() {
        return priceVAT;
    }

    public void setPriceVAT(@Nullable BigDecimal priceVAT) {
        this.priceVAT = priceVAT;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public BigDecimal getSumWithVAT() {
        return sumWithVAT;
    }

    public void setSumWithVAT(@Nullable BigDecimal sumWithVAT) {
        this.sumWithVAT = sumWithVAT;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    /**
     * The output has num, both codes, gtin, description, unit, amount, price, sum and sumWithVAT;
     * onePlaceAmount, priceVAT and comment are left out, so two items that differ only in those
     * fields print the same.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("num", num)
                .add("gtin", gtin)
                .add("internalCode", internalCode)
                .add("supplierCode", supplierCode)
                .add("description", description)
                .add("ediAmountUnit", ediAmountUnit)
                .add("amount", amount)
                .add("price", price)
                .add("sum", sum)
                .add("sumWithVAT", sumWithVAT)
                .toString();
    }
}
