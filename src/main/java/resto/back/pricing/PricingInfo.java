/*
 * Mutable holder for one price result: total price, net cost, markup and VAT, each with its
 * percentage, all starting at zero. Every field is set on its own, and none is derived from the
 * others here.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;

/**
 * Результат расчета цены.
 */
@DataClass
public class PricingInfo {

    /**
     * Цена всего
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal totalPrice = BigDecimal.ZERO;

    /**
     * Себестоимость
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal netCost = BigDecimal.ZERO;

    /**
     * Надбавка
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal markup = BigDecimal.ZERO;

    /**
     * НДС
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal nds = BigDecimal.ZERO;

    /**
     * Надбавка %
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal markupPercent = BigDecimal.ZERO;

    /**
     * НДС %
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal ndsPercent = BigDecimal.ZERO;

    /**
     * BigDecimal is immutable, so handing out the field itself lets no caller change it.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    /**
     * Stored as given; markup, nds and their percents are not recomputed, so callers must keep the
     * fields consistent with each other.
     */
    public void setTotalPrice(@org.jetbrains.annotations.NotNull BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNetCost() {
        return netCost;
    }

    /**
     * Setting net cost does not update markup; no difference between totalPrice and netCost is
     * taken here.
     */
    public void setNetCost(@org.jetbrains.annotations.NotNull BigDecimal netCost) {
        this.netCost = netCost;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkup() {
        return markup;
    }

    /**
     * No check ties this amount to markupPercent or netCost.
     */
    public void setMarkup(@org.jetbrains.annotations.NotNull BigDecimal markup) {
        this.markup = markup;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNds() {
        return nds;
    }

    /**
     * Stored as given, with no link to ndsPercent or totalPrice.
     */
    public void setNds(@org.jetbrains.annotations.NotNull BigDecimal nds) {
        this.nds = nds;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    /**
     * Kept at whatever scale and sign the caller passes; no range is enforced.
     */
    public void setMarkupPercent(@org.jetbrains.annotations.NotNull BigDecimal markupPercent) {
        this.markupPercent = markupPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    /**
     * Any value is accepted, negative ones included, with no check against nds.
     */
    public void setNdsPercent(@org.jetbrains.annotations.NotNull BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

}
