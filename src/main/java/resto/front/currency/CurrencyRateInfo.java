/*
 * The currency a payment was made in and the rate of that currency at the time, embedded in the
 * payment transaction.
 */
package resto.front.currency;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CurrencyRateInfo {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CurrencyEntity currency;

    private BigDecimal currencyRate;

    @ConstructorWithoutArgs
    protected CurrencyRateInfo() {
    }

    public CurrencyRateInfo(@NotNull CurrencyEntity currency, @NotNull BigDecimal currencyRate) {
        this.currency = currency;
        this.currencyRate = currencyRate;
    }

    public CurrencyEntity getCurrency() {
        return currency;
    }

    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }
}
