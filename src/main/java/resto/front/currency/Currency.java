/*
 * Implements CurrencyInfo as a plain value object holding names, code, display flags,
 * denominations and a minimum denomination. All of these are set directly, with no persistence
 * bookkeeping. It always reports itself as the main currency and never as deleted, in contrast to
 * CurrencyEntity. Equality compares every field, while the hash draws on only a subset of them.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Updatable;
import resto.utils.DecimalUtils;

/**
 *  Валюта как ValueObject.
 */
@DataClassEntityField
public class Currency implements CurrencyInfo{
    /**
     * Field initializers set the display flags to true, the denominations to an empty list and the
     * minimum denomination to zero; the names and code start null.
     */
    @Updatable
    private String isoName;
    @Updatable
    private String shortNameForGui;
    @Updatable
    private String shortName;
    @Updatable
    private String centName;
    @Updatable
    @DefaultBool(true)
    private boolean showFractionalPart = true;
    @Updatable
    @DefaultBool(true)
    private boolean showCurrency = true;
    @Updatable
    @DefaultBool(true)
    private boolean showCurrencyAfterSum = true;
    @Updatable
    @NotNull
    private List<Integer> denominations = Lists.newArrayList();
    @Updatable
    @DefaultNumber(0)
    private BigDecimal minimumDenomination = BigDecimal.ZERO;
    @Updatable
    @DefaultString("")
    private String code;

    /**
     * Sets no names or code, so only the field initializers apply and code stays null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Currency() {}

    /**
     * Passes an empty string as code, so currencies built this way have a non-null code, unlike
     * those from the no-argument constructor.
     */
    public Currency(String isoName, String nameForGui, String shortName, String centName) {
        this(isoName, nameForGui, shortName, centName, "");
    }

    public Currency(String isoName, String nameForGui, String shortName, String centName, String code) {
        this.isoName = isoName;
        this.shortNameForGui = nameForGui;
        this.shortName = shortName;
        this.centName = centName;
        this.code = code;
    }

    @Override public String getIsoName() {
        return isoName;
    }
    @Override public void setIsoName(String isoName) {
        this.isoName = isoName;
    }

    @Override public String getShortName() {
        return shortName;
    }
    @Override public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override public String getCentName() {
        return centName;
    }
    @Override public void setCentName(String centName) {
        this.centName = centName;
    }

    /**
     * A value-object currency always counts as the main one and is never deleted; CurrencyEntity
     * answers false to isMain.
     */
    @Override public boolean isMain() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public String getShortNameForGui() {
        return shortNameForGui;
    }

    @Override
    public void setShortNameForGui(String shortNameForGui) {
        this.shortNameForGui = shortNameForGui;
    }

    @Override
    public boolean isShowFractionalPart() {
        return showFractionalPart;
    }

    @Override
    public void setShowFractionalPart(boolean showFractionalPart) {
        this.showFractionalPart = showFractionalPart;
    }

    @Override
    public boolean isShowCurrency() {
        return showCurrency;
    }

    @Override
    public void setShowCurrency(boolean showCurrency) {
        this.showCurrency = showCurrency;
    }

    @Override
    public boolean isShowCurrencyAfterSum() {
        return showCurrencyAfterSum;
    }

    @Override
    public void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum) {
        this.showCurrencyAfterSum = showCurrencyAfterSum;
    }

    @Override
    @NotNull
    public List<Integer> getDenominations() {
        return denominations;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getDenominations
     * and affect equals.
     */
    @Override
    public void setDenominations(@NotNull List<Integer> denominations) {
        this.denominations = denominations;

    }

    @Override
    public BigDecimal getMinimumDenomination() {
        return minimumDenomination;
    }

    @Override
    public void setMinimumDenomination(BigDecimal minimumDenomination) {
        this.minimumDenomination = minimumDenomination;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // plain Currency, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        Currency currency = (Currency) o;

        if (showCurrency != currency.showCurrency) return false;
        if (showCurrencyAfterSum != currency.showCurrencyAfterSum) return false;
        if (showFractionalPart != currency.showFractionalPart) return false;
        if (centName != null ? !centName.equals(currency.centName) : currency.centName != null) return false;
        if (code != null ? !code.equals(currency.code) : currency.code != null) return false;
        // List equality depends on order, so denominations [5, 10] and [10, 5] make two currencies
        // unequal.
        if (!denominations.equals(currency.denominations)) return false;
        // The minimum denomination is compared through DecimalUtils.areEqual instead of
        // BigDecimal.equals, and hashCode uses the matching DecimalUtils.hashCode.
        if (!DecimalUtils.areEqual(minimumDenomination, currency.minimumDenomination)) return false;
        if (isoName != null ? !isoName.equals(currency.isoName) : currency.isoName != null) return false;
        if (shortName != null ? !shortName.equals(currency.shortName) : currency.shortName != null) return false;
        //noinspection RedundantIfStatement
        if (shortNameForGui != null ? !shortNameForGui.equals(currency.shortNameForGui) : currency.shortNameForGui != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from isoName, the three names, code and the minimum denomination, all of which
        // equals also compares. Two equal currencies therefore get the same hash, provided
        // DecimalUtils.hashCode agrees with DecimalUtils.areEqual. The flags and denominations are
        // left out.
        int result = isoName != null ? isoName.hashCode() : 0;
        result = 31 * result + (shortNameForGui != null ? shortNameForGui.hashCode() : 0);
        result = 31 * result + (shortName != null ? shortName.hashCode() : 0);
        result = 31 * result + (centName != null ? centName.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + DecimalUtils.hashCode(minimumDenomination);
        return result;
    }

    @Override
    public String toString() {
        // Lists only the names and code. The flags, denominations and minimum denomination are not
        // shown, so two unequal currencies can print alike.
        return MoreObjects.toStringHelper(this)
            .add("isoName", isoName)
            .add("shortNameForGui", shortNameForGui)
            .add("shortName", shortName)
            .add("centName", centName)
            .add("code", code)
            .toString();
    }
}
