/*
 * Answer of a delivery zone lookup: the geocoded point (latitude and longitude) of the address and
 * the names of the delivery zones containing it. Without a point the answer is not valid; an error
 * answer says that geocoding itself failed.
 */
package resto.front.delivery.geocode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class DeliveryGeocodeResponse {

    @Nullable
    private BigDecimal latitude;
    @Nullable
    private BigDecimal longitude;
    @NotNull
    private List<String> zones = Collections.emptyList();
    private boolean error;

    /**
     * Nothing was found for the address.
     */
    public DeliveryGeocodeResponse() {
    }

    /**
     * Geocoding failed when error is true.
     */
    public DeliveryGeocodeResponse(boolean error) {
        this.error = error;
    }

    public DeliveryGeocodeResponse(@NotNull BigDecimal latitude, @NotNull BigDecimal longitude, @NotNull Collection<String> zones) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zones = new ArrayList<>(zones);
    }

    /**
     * Whether the address was geocoded to a point.
     */
    public boolean isValid() {
        return !error && latitude != null && longitude != null;
    }

    public boolean isError() {
        return error;
    }

    @Nullable
    public BigDecimal getLatitude() {
        return latitude;
    }

    @Nullable
    public BigDecimal getLongitude() {
        return longitude;
    }

    /**
     * The geocoded point, or null when the answer is not valid.
     */
    @Nullable
    public DeliveryZonePoint toPoint() {
        return isValid() ? new DeliveryZonePoint(latitude, longitude) : null;
    }

    @NotNull
    public List<String> getZones() {
        return zones;
    }
}
