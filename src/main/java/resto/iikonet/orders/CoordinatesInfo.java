/*
 * A point on the map: latitude and longitude (for delivery zones, the zone point's X and Y).
 */
package resto.iikonet.orders;

public class CoordinatesInfo {
    private final double latitude;
    private final double longitude;

    public CoordinatesInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
