/*
 * Answer to the front's assignation request: whether the delivery can be taken and, if not, why;
 * the delivery terminal chosen, the delivery duration, the address id and its coordinates.
 */
package resto.front.deliveryExternalAssignation.dto;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Holds the same seven fields as AssignDeliveryToTerminalResponse, but each has a setter, so the
 * answer can be built field by field after the no-argument constructor.
 */
@DataClass
public class AssignationResponse {

    /**
     * This is a primitive, so it starts false: a response whose allowed was never set reads as a
     * rejection.
     */
    private boolean allowed;
    /**
     * Set independently of allowed; setAllowed(true) does not clear a cause that was set earlier.
     */
    @Nullable
    private String rejectCause;
    /**
     * In minutes; null means no duration was given, which is not the same as zero.
     */
    @Nullable
    private Integer deliveryDurationInMinutes;
    @Nullable
    private Guid deliveryTerminalId;
    @Nullable
    private String addressId;
    /**
     * Double here, unlike the BigDecimal coordinates of DeliveryGeocodeResponse. Latitude and
     * longitude are set separately, so one can be null while the other is not.
     */
    @Nullable
    private Double latitude;
    @Nullable
    private Double longitude;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AssignationResponse() {
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    @Nullable
    public String getRejectCause() {
        return rejectCause;
    }

    public void setRejectCause(@Nullable String rejectCause) {
        this.rejectCause = rejectCause;
    }

    @Nullable
    public Integer getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(@Nullable Integer deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    @Nullable
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    public void setDeliveryTerminalId(@Nullable Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    @Nullable
    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(@Nullable String addressId) {
        this.addressId = addressId;
    }

    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable Double latitude) {
        this.latitude = latitude;
    }

    @Nullable
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
    }
}
