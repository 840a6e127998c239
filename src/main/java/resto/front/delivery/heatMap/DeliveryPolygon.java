/*
 * One cell of a delivery heat map: the corner points of the polygon and the value (number of
 * orders) that decides its colour.
 */
package resto.front.delivery.heatMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.delivery.geocode.DeliveryZonePoint;

@DataClass
public class DeliveryPolygon {

    @NotNull
    private List<DeliveryZonePoint> coordinates = new ArrayList<>();
    private double value;

    protected DeliveryPolygon() {
    }

    public DeliveryPolygon(@NotNull List<DeliveryZonePoint> coordinates, double value) {
        this.coordinates = new ArrayList<>(coordinates);
        this.value = value;
    }
}
