/*
 * Answer of the outside assignation service: whether the delivery can be taken and, if not, why;
 * the delivery terminal chosen, the delivery duration, the id the service gave the address and its
 * coordinates. Read from JSON by Gson.
 */
package resto.front.deliveryExternalAssignation.data;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class AssignDeliveryToTerminalResponse {

    private boolean allowed;
    @Nullable
    private String rejectCause;
    @Nullable
    private Integer deliveryDurationInMinutes;
    @Nullable
    private Guid deliveryTerminalId;
    @Nullable
    private String addressId;
    @Nullable
    private Double latitude;
    @Nullable
    private Double longitude;

    public boolean isAllowed() {
        return allowed;
    }

    @Nullable
    public String getRejectCause() {
        return rejectCause;
    }

    @Nullable
    public Integer getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    @Nullable
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    @Nullable
    public String getAddressId() {
        return addressId;
    }

    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    @Nullable
    public Double getLongitude() {
        return longitude;
    }
}
