/*
 * Persisted, cached counterpart of Currency that carries the same CurrencyInfo fields under an
 * entity id. Most setters wrap the change in updating() and update(). Instances sort
 * case-insensitively by ISO name, with ties broken by id. It never reports itself as the main
 * currency.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CurrencyEntity extends PersistedEntity implements CurrencyInfo, Comparable<CurrencyEntity>{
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
     * Passes no id to a PersistedEntity constructor and sets no names or code, so only the field
     * initializers apply.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CurrencyEntity() {}

    /**
     * Unlike Currency, there is no overload that fills in code, so every caller passes it
     * explicitly.
     */
    public CurrencyEntity(Guid id, String isoName, String nameForGui, String shortName, String centName, String code) {
        super(id);
        this.isoName = isoName;
        this.shortNameForGui = nameForGui;
        this.shortName = shortName;
        this.centName = centName;
        this.code = code;
    }

    @Override
    public boolean isMain() {
        // Always false, whereas a Currency value object always answers true.
        return false;
    }

    @Override
    public String getShortNameForGui() {
        return shortNameForGui;
    }

    @Override
    public void setShortNameForGui(String shortNameForGui) {
        // updating() comes before the assignment and update() after it; the other persisted
        // setters here repeat this bracket.
        updating();
        this.shortNameForGui = shortNameForGui;
        update();
    }

    @Override
    public boolean isShowFractionalPart() {
        return showFractionalPart;
    }

    @Override
    public void setShowFractionalPart(boolean showFractionalPart) {
        updating();
        this.showFractionalPart = showFractionalPart;
        update();
    }

    @Override
    public boolean isShowCurrency() {
        return showCurrency;
    }

    @Override
    public void setShowCurrency(boolean showCurrency) {
        updating();
        this.showCurrency = showCurrency;
        update();
    }

    @Override
    public boolean isShowCurrencyAfterSum() {
        return showCurrencyAfterSum;
    }

    @Override
    public void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum) {
        updating();
        this.showCurrencyAfterSum = showCurrencyAfterSum;
        update();
    }

    @Override
    @NotNull
    public List<Integer> getDenominations() {
        return denominations;
    }

    @Override
    public void setDenominations(@NotNull List<Integer> denominations) {
        // The caller's list is stored as is, so later changes to it reach this entity without
        // another updating() and update() pair.
        updating();
        this.denominations = denominations;
        update();
    }

    @Override
    public BigDecimal getMinimumDenomination() {
        return minimumDenomination;
    }

    @Override
    public void setMinimumDenomination(BigDecimal minimumDenomination) {
        updating();
        this.minimumDenomination = minimumDenomination;
        update();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }

    @Override
    public String getIsoName() {
        return isoName;
    }
    @Override
    public void setIsoName(String isoName) {
        updating();
        this.isoName = isoName;
        update();
    }

    @Override
    public String getShortName() {
        return shortName;
    }
    @Override
    public void setShortName(String shortName) {
        updating();
        this.shortName = shortName;
        update();
    }

    @Override
    public String getCentName() {
        return centName;
    }
    @Override
    public void setCentName(String centName) {
        updating();
        this.centName = centName;
        update();
    }

    // Сортировка по ISO-имени без учета регистра, при равенстве - по идентификатору
    @Override
    public int compareTo(CurrencyEntity o) {
        // A null argument sorts after this entity, because this answers -1.
        if (o == null) { return -1; }
        // Equal ids compare as 0 before any names are read, so an entity always compares equal to
        // itself.
        if (Objects.equals(getId(), o.getId())) {return 0; }

        // Once the ids differ, isoName must be non-null on both sides. Case is ignored, so "usd"
        // and "USD" tie here and the ids then decide the order.
        int result = getIsoName().compareToIgnoreCase(o.getIsoName());

        if (result == 0) { result = getId().compareTo(o.getId()); }
        return result;
    }

    @Override
    public String toStringOverride() {
        // Appends the names and code in braces after the base entity text, for example the base
        // text followed by {CurrencyEntity{isoName=EUR, shortName=..., ...}}.
        return  String.format("%s {%s}",
                super.toStringOverride(),
                MoreObjects.toStringHelper(this)
                        .add("isoName", isoName)
                        .add("shortName", shortName)
                        .add("shortNameForGui", shortNameForGui)
                        .add("centName", centName)
                        .add("code", code)
                        .toString() );
    }
}
