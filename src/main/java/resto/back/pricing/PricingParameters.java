/*
 * Holds the inputs for one pricing run: the products, the date, the rounding rule, optional markup
 * and VAT overrides, and flags for how the prices are derived. Callers fill it through the setters
 * and then call validate, which checks that the optional fields agree with the boolean flags. Each
 * broken rule adds one error to the given ValidationInfo, and the checks go on after that, so one
 * call can report several conflicts. Nothing is thrown.
 */
package resto.back.pricing;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.menu.RoundRule;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClassEntityField
public class PricingParameters implements Validatable {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<Product> products;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private RoundRule roundRule;

    /**
     * This value may be null, and validate never checks it against the flags.
     */
    @DefaultNull
    @Nullable
    private BigDecimal customMarkupPercent;

    @DefaultNull
    @Nullable
    private BigDecimal customNdsPercent;

    @DefaultNull
    @Nullable
    private VatValueSource ndsSource;

    /**
     * This holds per-product VAT percents. It is one of two VAT overrides, and customNdsPercent is
     * the other. When includeNdsInMarkup is false, at most one of the two may be set. When it is
     * true, both must be null.
     */
    @DefaultNull
    @Nullable
    private Map<Product, BigDecimal> ndsPercentsByDocument;

    /**
     * This must stay null when byLastShipment is true.
     */
    @DefaultNull
    @Nullable
    private BigDecimal thresholdPercent;

    @DefaultBool(false)
    private boolean byLastShipment = false;

    @DefaultBool(false)
    private boolean includeNdsInMarkup = false;

    /**
     * When this is true, ndsSource must be VatValueSource.PRODUCT.
     */
    @DefaultBool(false)
    private boolean byPriceList = false;

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // When VAT is included in the markup, neither VAT override is allowed. For example,
        // customNdsPercent=18 with includeNdsInMarkup=true fails. The same value with
        // includeNdsInMarkup=false and a null map passes.
        if (includeNdsInMarkup) {
            if (customNdsPercent != null || ndsPercentsByDocument != null) {
                info.error(String.format("customNdsPercent and ndsPercentsByDocument must be null if " +
                        "includeNdsInMarkup==true, but were [customNdsPercent=%2f,ndsPercentsByDocument=%s]", customNdsPercent, ndsPercentsByDocument));
            }
        } else {
            // When VAT is not included in the markup, one override alone is fine, and so is none.
            // Only having both set is an error.
            if (customNdsPercent != null && ndsPercentsByDocument != null) {
                info.error(String.format("one of customNdsPercent and ndsPercentsByDocument must be null if " +
                        "includeNdsInMarkup==false, but were [customNdsPercent=%2f,ndsPercentsByDocument=%s]", customNdsPercent, ndsPercentsByDocument));
            }
        }

        if (byLastShipment && thresholdPercent != null) {
            info.error(String.format("thresholdPercent should be null if byLastShipment==true, but was %2f", thresholdPercent));
        }

        // A null ndsSource also fails this check, because null is not equal to PRODUCT.
        if (byPriceList && ndsSource != VatValueSource.PRODUCT) {
            info.error(String.format("ndsSource should be PRODUCT if byPriceList==true, but was %s", ndsSource));
        }
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Product> getProducts() {
        return products;
    }

    /**
     * This keeps the caller's collection reference as it is, so later changes to that collection
     * show up here.
     */
    public void setProducts(@org.jetbrains.annotations.NotNull Collection<Product> products) {
        this.products = products;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return DateUtils.copyDateNotNull(date);
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    @org.jetbrains.annotations.NotNull
    public RoundRule getRoundRule() {
        return roundRule;
    }

    public void setRoundRule(@org.jetbrains.annotations.NotNull RoundRule roundRule) {
        this.roundRule = roundRule;
    }

    @Nullable
    public BigDecimal getCustomMarkupPercent() {
        return customMarkupPercent;
    }

    public void setCustomMarkupPercent(@Nullable BigDecimal customMarkupPercent) {
        this.customMarkupPercent = customMarkupPercent;
    }

    @Nullable
    public BigDecimal getCustomNdsPercent() {
        return customNdsPercent;
    }

    public void setCustomNdsPercent(@Nullable BigDecimal customNdsPercent) {
        this.customNdsPercent = customNdsPercent;
    }

    /**
     * This returns the stored map itself, or null, which means no per-product VAT percents were
     * given.
     */
    @Nullable
    public Map<Product, BigDecimal> getNdsPercentsByDocument() {
        return ndsPercentsByDocument;
    }

    public void setNdsPercentsByDocument(@Nullable Map<Product, BigDecimal> ndsPercentsByDocument) {
        this.ndsPercentsByDocument = ndsPercentsByDocument;
    }

    @Nullable
    public BigDecimal getThresholdPercent() {
        return thresholdPercent;
    }

    public void setThresholdPercent(@Nullable BigDecimal thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
    }

    public boolean isByLastShipment() {
        return byLastShipment;
    }

    public void setByLastShipment(boolean byLastShipment) {
        this.byLastShipment = byLastShipment;
    }

    public boolean isIncludeNdsInMarkup() {
        return includeNdsInMarkup;
    }

    public void setIncludeNdsInMarkup(boolean includeNdsInMarkup) {
        this.includeNdsInMarkup = includeNdsInMarkup;
    }

    @Nullable
    public VatValueSource getNdsSource() {
        return ndsSource;
    }

    public void setNdsSource(@Nullable VatValueSource ndsSource) {
        this.ndsSource = ndsSource;
    }

    /**
     * This flag affects only the ndsSource rule in validate.
     */
    public boolean isByPriceList() {
        return byPriceList;
    }

    public void setByPriceList(boolean byPriceList) {
        this.byPriceList = byPriceList;
    }
}
