/*
 * Result of checking whether an order can be created for delivery. The private constructor is
 * reached only through two factories. createAllow records the matched restriction and the service
 * product with the SUCCESS state and no problem text. createProblem records the problem text and a
 * caller-chosen state, with no restriction or product. Both carry the delivery duration in
 * minutes.
 */
package resto.iikonet.orders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.frontDelivery.dto.CheckDeliveryAutoAssignResult;
import resto.iikonet.deliverySettings.deliveryRestrictions.DeliveryRestrictionItemInfo;
import resto.iikonet.orders.validators.DeliveryServiceProductInfo;

public class OrderCheckCreationResult {
    @Nullable
    private final DeliveryRestrictionItemInfo deliveryRestriction;

    @Nullable
    private final String problem;

    /**
     * Stores the numeric id of a CheckDeliveryAutoAssignResult rather than the object, so readers
     * compare getResultStateId() with an id taken from CheckDeliveryAutoAssignResult.
     */
    private int resultStateId;

    private long deliveryDurationInMinutes;

    @Nullable
    private DeliveryServiceProductInfo deliveryServiceProductInfo;

    private OrderCheckCreationResult(
            @Nullable DeliveryRestrictionItemInfo deliveryRestriction,
            @Nullable String problem,
            @NotNull CheckDeliveryAutoAssignResult resultState,
            @Nullable DeliveryServiceProductInfo deliveryServiceProductInfo,
            long deliveryDurationInMinutes) {
        this.deliveryRestriction = deliveryRestriction;
        this.problem = problem;
        // The state is read only for its id; a null state throws NullPointerException here.
        this.resultStateId = resultState.getId();
        this.deliveryServiceProductInfo = deliveryServiceProductInfo;
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    public static OrderCheckCreationResult createAllow(
            @Nullable DeliveryRestrictionItemInfo deliveryRestrictionItem,
            @Nullable DeliveryServiceProductInfo deliveryServiceProductInfo,
            long deliveryDurationInMinutes) {
        return new OrderCheckCreationResult(
                deliveryRestrictionItem,
                null,
                CheckDeliveryAutoAssignResult.SUCCESS,
                deliveryServiceProductInfo,
                deliveryDurationInMinutes);
    }

    /**
     * Restriction and product info are always null on this path, and the duration is still stored,
     * so callers can read it whatever the state.
     */
    public static OrderCheckCreationResult createProblem(
            @NotNull String problem,
            @NotNull CheckDeliveryAutoAssignResult resultState,
            long deliveryDurationInMinutes) {
        return new OrderCheckCreationResult(
                null,
                problem,
                resultState,
                null,
                deliveryDurationInMinutes);
    }

    @Nullable
    public DeliveryRestrictionItemInfo getDeliveryRestriction() {
        return deliveryRestriction;
    }

    @Nullable
    public String getProblem() {
        return problem;
    }

    public int getResultStateId()
    {
        return resultStateId;
    }

    @Nullable
    public DeliveryServiceProductInfo getDeliveryServiceProductInfo()
    {
        return deliveryServiceProductInfo;
    }

    public long getDeliveryDurationInMinutes()
    {
        return deliveryDurationInMinutes;
    }
}
