/*
 * Holds one result of a come-back-time calculation for a courier and order pair: a return time,
 * which may be null, alongside optional error text and a RequestErrorType. Instances are gathered
 * into CourierComeBackTimeResponseDto. courierId, orderId and comeBackTime are public, so callers
 * can read or write them directly as well as through the accessors.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.deliveryLogistics.data.RequestErrorType;
import resto.utils.DateUtils;

/**
 * Dto возвращаемого значения
 */
@DataClass
public class CourierComeBackTimeDto {

    /**
     * Leaves courierId and orderId null despite their NotNull markers, so they must be set before
     * the object is treated as complete.
     */
    public CourierComeBackTimeDto() {}

    /**
     * Stores comeBackTime exactly as passed, while setComeBackTime routes the value through
     * DateUtils.copyDate first.
     */
    public CourierComeBackTimeDto(
        @Nullable String error,
        RequestErrorType errorType,
        @NotNull Guid courierId,
        @NotNull Guid orderId,
        @Nullable Date comeBackTime
    ) {
        this.error = error;
        this.errorType = errorType;
        this.courierId = courierId;
        this.orderId = orderId;
        this.comeBackTime = comeBackTime;
    }

    @Nullable
    private String error;

    /**
     * Carries no nullability marker, and the constructor accepts whatever value it is given,
     * including null.
     */
    private RequestErrorType errorType;

    @NotNull
    public Guid courierId;

    @NotNull
    public Guid orderId;

    @Nullable
    public Date comeBackTime;

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public RequestErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(RequestErrorType errorType) {
        this.errorType = errorType;
    }

    @NotNull
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@NotNull Guid courierId) {
        this.courierId = courierId;
    }

    @Nullable
    public Date getComeBackTime() {
        return comeBackTime;
    }

    /**
     * Routes the value through DateUtils.copyDate, while getComeBackTime and the public field
     * expose the stored object itself.
     */
    public void setComeBackTime(@Nullable Date comeBackTime) {
        this.comeBackTime = DateUtils.copyDate(comeBackTime);
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }
}
