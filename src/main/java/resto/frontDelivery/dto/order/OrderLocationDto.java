/*
 * Holds an immutable latitude and longitude pair for an order. It can be built from explicit
 * values, from a geocoding response's coordinates converted to double, or as 0,0 by the
 * no-argument constructor.
 */
package resto.frontDelivery.dto.order;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;

@DataClass
public class OrderLocationDto {
    private final double latitude;
    private final double longitude;

    public OrderLocationDto() {
        latitude = longitude = 0;
    }

    public OrderLocationDto(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public OrderLocationDto(@NotNull DeliveryGeocodeResponse geocodeResponse) {
        // doubleValue drops any precision beyond double, and a null coordinate in the response
        // throws NullPointerException here.
        this.latitude = geocodeResponse.getLatitude().doubleValue();
        this.longitude = geocodeResponse.getLongitude().doubleValue();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
