/*
 * Immutable cache entry that pairs the geocoded points for one address with the date its age is
 * measured from. GeocodeCacheHolder drops the entry once that date plus the configured days falls
 * before today.
 */
package resto.front.delivery.geocode;

import com.google.common.base.MoreObjects;

import java.time.LocalDate;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class GeocodeCacheValue {
    @NotNull private final Collection<DeliveryZonePoint> positions;
    @NotNull private final LocalDate date; // дата, от которой отсчитывается срок хранения в кеше

    public GeocodeCacheValue(@NotNull Collection<DeliveryZonePoint> positions, @NotNull LocalDate date) {
        // The collection is kept as passed in, with no copy.
        this.positions = positions;
        this.date = date;
    }

    @NotNull
    public Collection<DeliveryZonePoint> getPositions() {
        return positions;
    }

    @NotNull
    public LocalDate getDate() {
        return date;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("date", date)
                .add("positions", positions)
                .toString();
    }
}
