/*
 * Carries the outcome of an automatic delivery-terminal assignment: either a problem text with a
 * reject cause, or a success holding the chosen terminal and restriction item. Instances come only
 * from the static factories, and each factory decides which fields are null for its outcome.
 * Callers should test hasProblem before relying on the terminal or restriction item. The terminal
 * is the one field that can change after construction, through setDeliveryTerminal.
 */
package resto.frontDelivery.dto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.delivery.terminal.DeliveryTerminal;
import resto.front.delivery.DeliveryRestrictionItem;
import resto.frontDelivery.dto.order.OrderLocationDto;

public class AutoAssignResult {

    /**
     * Non-null exactly for results built by a createProblem factory. hasProblem reads only this
     * field, not rejectCause.
     */
    @Nullable
    private final String problem;

    /**
     * The initializer is always overwritten by the constructor, so the value a result holds is
     * whatever its factory passed.
     */
    @NotNull
    private CheckDeliveryAutoAssignResult rejectCause = CheckDeliveryAutoAssignResult.SUCCESS;

    /**
     * Not final because setDeliveryTerminal may replace it later, so two reads of the getter can
     * differ if the setter runs in between.
     */
    @Nullable
    private DeliveryTerminal deliveryTerminal;
    private final long deliveryDurationInMinutes;
    @Nullable
    private final OrderLocationDto location;
    @Nullable
    private final DeliveryRestrictionItem deliveryRestrictionItem;

    /**
     * Private so that the three factories are the only way to combine a problem, terminal,
     * restriction item and cause.
     */
    private AutoAssignResult(
            @Nullable String problem,
            @Nullable DeliveryTerminal deliveryTerminal,
            long deliveryDurationInMinutes,
            @Nullable DeliveryRestrictionItem deliveryRestrictionItem,
            @Nullable OrderLocationDto location,
            @NotNull CheckDeliveryAutoAssignResult rejectCause
    ) {
        this.problem = problem;
        this.deliveryTerminal = deliveryTerminal;
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
        this.deliveryRestrictionItem = deliveryRestrictionItem;
        this.location = location;
        this.rejectCause = rejectCause;
    }

    /**
     * Failure with no terminal: both the terminal and the restriction item are null. Duration and
     * location are still stored.
     */
    public static AutoAssignResult createProblem(
            @NotNull String problem,
            long deliveryDurationInMinutes,
            @Nullable OrderLocationDto location,
            @NotNull CheckDeliveryAutoAssignResult rejectCause

    ) {
        return new AutoAssignResult(problem, null, deliveryDurationInMinutes, null, location, rejectCause);

    }

    /**
     * Failure that still records a terminal. Only the restriction item is left null.
     */
    public static AutoAssignResult createProblem(
            @NotNull String problem,
            @NotNull DeliveryTerminal deliveryTerminal,
            long deliveryDurationInMinutes,
            @Nullable OrderLocationDto location,
            @NotNull CheckDeliveryAutoAssignResult rejectCause

    ) {
        return new AutoAssignResult(problem, deliveryTerminal, deliveryDurationInMinutes, null, location, rejectCause);

    }

    /**
     * The only factory that sets a restriction item and leaves problem null, so hasProblem is
     * false exactly for results built here.
     */
    public static AutoAssignResult createSuccess(
            @NotNull DeliveryTerminal deliveryTerminal,
            long deliveryDurationInMinutes,
            @NotNull DeliveryRestrictionItem deliveryRestrictionItem,
            @Nullable OrderLocationDto location) {
        return new AutoAssignResult(null, deliveryTerminal, deliveryDurationInMinutes, deliveryRestrictionItem, location,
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

    @Nullable
    public DeliveryTerminal getDeliveryTerminal() {
        return deliveryTerminal;
    }

    public long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    @Nullable
    public DeliveryRestrictionItem getDeliveryRestrictionItem() {
        return deliveryRestrictionItem;
    }

    @Nullable
    public OrderLocationDto getLocation() {
        return location;
    }

    /**
     * Replaces the terminal whether or not the result has a problem. A null argument clears it.
     */
    public void setDeliveryTerminal(@Nullable DeliveryTerminal deliveryTerminal) {
        this.deliveryTerminal = deliveryTerminal;
    }
}
