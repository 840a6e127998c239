/*
 * Holds a courier's reported position; latitude, longitude, accuracy and timestamp are read once
 * from a DeliveryCourierLocation, and the final fields are never reassigned.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.delivery.order.DeliveryCourierLocation;

public class LocationInfo {
    @NotNull
    private final BigDecimal latitude;

    @NotNull
    private final BigDecimal longitude;

    private final int accuracy;

    @NotNull
    private final Date date;

    public LocationInfo(@NotNull DeliveryCourierLocation courierLocation) {
        latitude = courierLocation.getLatitude();
        longitude = courierLocation.getLongitude();
        accuracy = courierLocation.getAccuracy();
        date = courierLocation.getDate();
    }

    @NotNull
    public BigDecimal getLatitude() {
        return latitude;
    }

    @NotNull
    public BigDecimal getLongitude() {
        return longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Returns the stored Date object itself; Date is mutable, so a caller changing it changes what
     * this object reports.
     */
    @NotNull
    public Date getDate() {
        return date;
    }
}
