/*
 * Holds the rate of one currency over a dated interval, stored as a keyed time-table item whose
 * key is that currency. Time-table lookups can therefore find the rates for a given currency and
 * period. Both setters bracket the field change with updating() and update() from the base item.
 * validate() reports a non-positive rate to the given ValidationInfo rather than throwing, so
 * other checks can still run.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Currency rate.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@DependsOn(CurrencyEntity.class)
public class CurrencyRate extends AbstractKeyedTimeTableItem<CurrencyEntity> implements Validatable {

    /**
     * Names the "currency" field as a typed Property, so code can refer to it by name.
     */
    public static final Property<CurrencyEntity> CURRENCY = new Property<>("currency");

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CurrencyEntity currency;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal rate;


    /**
     * No-argument form for the persistence layer; both fields start as null, so their NotNull
     * markers hold only once the fields are filled in.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CurrencyRate() {
        currency = null;
        rate = null;
    }

    public CurrencyRate(@org.jetbrains.annotations.NotNull Guid id, Date dateFrom,
            @org.jetbrains.annotations.NotNull CurrencyEntity currency,
            @org.jetbrains.annotations.NotNull BigDecimal rate) {
        super(id, dateFrom);
        this.currency = currency;
        this.rate = rate;
    }

    /**
     * Always reports zero items, whatever the rate holds.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CurrencyEntity getCurrency() {
        return currency;
    }

    /**
     * The assignment sits between updating() and update() so the base item is told before and
     * after the key changes; setRate follows the same order.
     */
    public void setCurrency(@org.jetbrains.annotations.NotNull final CurrencyEntity currency) {
        updating();
        this.currency = currency;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(@org.jetbrains.annotations.NotNull final BigDecimal rate) {
        updating();
        this.rate = rate;
        update();
    }

    /**
     * The currency doubles as the time-table key, so keyed lookups by currency match against this
     * value.
     */
    @Override
    public CurrencyEntity getKey() {
        return currency;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // compareTo ignores scale, so 0 and 0.00 both fail the check; for example, a rate of -1.5
        // or 0.00 adds an error, while 0.0001 passes.
        if (rate.compareTo(BigDecimal.ZERO) <= 0) {
            info.error(String.format("Incorrect rate %s of currency '%s'. Currency rates must be positive.", rate, currency));
        }
    }

    @Override
    protected String toStringOverride() {
        // The base text comes first and this class's currency and rate are appended after it.
        return super.toStringOverride().concat(MoreObjects.toStringHelper(this)
                .add("currency", currency)
                .add("rate", rate)
                .toString());
    }
}
