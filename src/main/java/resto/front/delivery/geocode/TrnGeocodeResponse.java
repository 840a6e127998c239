/*
 * Successful answer of the JSON geocoding service: a success flag and the point found. Filled by
 * Gson.
 */
package resto.front.delivery.geocode;

import java.math.BigDecimal;

public class TrnGeocodeResponse {

    private boolean success;
    private BigDecimal latitude;
    private BigDecimal longitude;

    public boolean isSuccess() {
        return success;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
