/*
 * Holds the verdict of an external-delivery check: allowed, with an optional restriction item, or
 * rejected, with a problem text and a reject cause. Unlike AutoAssignResult it keeps no terminal.
 * Every field is final once a static factory builds it.
 */
package resto.frontDelivery.dto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.delivery.DeliveryRestrictionItem;
import resto.frontDelivery.dto.order.OrderLocationDto;

public class CheckExternalDeliveryResult {
    /**
     * hasProblem depends only on whether this is non-null.
     */
    private final String problem;
    private final long deliveryDurationInMinutes;

    @NotNull
    private CheckDeliveryAutoAssignResult rejectCause = CheckDeliveryAutoAssignResult.SUCCESS;
    private final OrderLocationDto location;
    @Nullable
    private final DeliveryRestrictionItem deliveryRestrictionItem;

    /**
     * Private, so the createProblem and allow factories fix which combinations of fields can
     * exist.
     */
    private CheckExternalDeliveryResult(@Nullable String problem, long deliveryDurationInMinutes, @Nullable OrderLocationDto location,
                                        @Nullable DeliveryRestrictionItem deliveryRestrictionItem, @NotNull CheckDeliveryAutoAssignResult rejectCause) {
        this.problem = problem;
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
        this.location = location;
        this.deliveryRestrictionItem = deliveryRestrictionItem;
        this.rejectCause = rejectCause;
    }

    /**
     * The problem text is accepted as nullable and hasProblem looks only at it. Passing null
     * therefore gives a result that reports no problem, whatever rejectCause holds. The
     * restriction item is always null here.
     */
    public static CheckExternalDeliveryResult createProblem(@Nullable String problem, long deliveryDurationInMinutes,
                                                            @Nullable OrderLocationDto location,
                                                            @NotNull CheckDeliveryAutoAssignResult rejectCause) {
        return new CheckExternalDeliveryResult(problem, deliveryDurationInMinutes, location, null, rejectCause);
    }

    /**
     * Shorthand for the three-argument allow with a null restriction item.
     */
    public static CheckExternalDeliveryResult allow(long deliveryDurationInMinutes, @Nullable OrderLocationDto location) {
        return allow(deliveryDurationInMinutes, location, null);
    }

    /**
     * Always records SUCCESS and a null problem, so hasProblem is false. The restriction item may
     * still be null.
     */
    public static CheckExternalDeliveryResult allow(
            long deliveryDurationInMinutes,
            @Nullable OrderLocationDto location,
            @Nullable DeliveryRestrictionItem deliveryRestrictionItem) {
        return new CheckExternalDeliveryResult(null, deliveryDurationInMinutes, location, deliveryRestrictionItem,
                CheckDeliveryAutoAssignResult.SUCCESS);
    }

    public boolean hasProblem() {
        return problem != null;
    }

    @Nullable
    public String getProblem() {
        return problem;
    }

    @NotNull
    public CheckDeliveryAutoAssignResult getRejectCause() {
        return rejectCause;
    }

    public long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    @Nullable
    public OrderLocationDto getLocation() {
        return location;
    }

    @Nullable
    public DeliveryRestrictionItem getDeliveryRestrictionItem() {
        return deliveryRestrictionItem;
    }
}
