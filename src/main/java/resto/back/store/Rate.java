/*
 * One rate of a rate schedule: from a time of day on, each hour of the time-rated service costs
 * the given price.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

/**
 * Value object: equality and hash are built from both fields.
 */
@DataClassEntityField
public class Rate {

    @NotNull
    private DayTime timeFrom;
    @NotNull
    private BigDecimal pricePerHour;

    @ConstructorWithoutArgs
    protected Rate() {
    }

    public Rate(@NotNull DayTime timeFrom, @NotNull BigDecimal pricePerHour) {
        this.timeFrom = timeFrom;
        this.pricePerHour = pricePerHour;
    }

    @NotNull
    public DayTime getTimeFrom() {
        return timeFrom;
    }

    @NotNull
    public BigDecimal getPricePerHour() {
        return pricePerHour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Rate))
            return false;
        Rate rate = (Rate) o;
        // BigDecimal.equals counts scale, so a price of 100 and one of 100.00 at the same time
        // make two unequal rates.
        return Objects.equals(timeFrom, rate.timeFrom) && Objects.equals(pricePerHour, rate.pricePerHour);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal rates hash alike.
        return Objects.hash(timeFrom, pricePerHour);
    }
}
