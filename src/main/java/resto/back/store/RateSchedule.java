/*
 * Holds a set of Rate values as a data-class entity field, and two schedules are equal when their
 * rate sets hold equal elements.
 */
package resto.back.store;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

/** График тарифных ставок. */
@DataClassEntityField
public class RateSchedule {

    private @NotNull Set<Rate> rates = Sets.newHashSet();

    public @NotNull Set<Rate> getRates() {
        // Returns a read-only view, so callers cannot add or remove rates through it, but later
        // changes to the stored set still show through the view.
        return Collections.unmodifiableSet(rates);
    }

    public void setRates(@NotNull Set<Rate> rates) {
        // Keeps the given set itself rather than a copy, so later changes the caller makes to it
        // also change equals and hashCode here.
        this.rates = rates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RateSchedule that = (RateSchedule) o;
        return Objects.equals(rates, that.rates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rates);
    }
}
