/*
 * Courier mobile app synchronization request: the courier, the orders the courier changed, the
 * courier's locations and the orders the app already knows.
 */
package resto.iikonet.mobiledelivery.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SendUpdateDto {
    private String courierId;
    private List<UpdateDeliveryOrderDto> changedDeliveries = new ArrayList<>();
    private List<LocationDto> locations = new ArrayList<>();
    private List<UUID> knownDeliveries = new ArrayList<>();

    public String getCourierId() {
        return courierId;
    }

    public List<UpdateDeliveryOrderDto> getChangedDeliveries() {
        return changedDeliveries;
    }

    public List<LocationDto> getLocations() {
        return locations;
    }

    public List<UUID> getKnownDeliveries() {
        return knownDeliveries;
    }
}
