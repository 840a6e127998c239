/*
 * A courier's location sent by the mobile app: coordinates, accuracy in meters and the time
 * ("dd.MM.yyyy HH:mm:ss").
 */
package resto.iikonet.mobiledelivery.dto;

import java.math.BigDecimal;

public class LocationDto {
    private BigDecimal latitude;
    private BigDecimal longitude;
    private int accuracy;
    private String date;

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public String getDate() {
        return date;
    }
}
