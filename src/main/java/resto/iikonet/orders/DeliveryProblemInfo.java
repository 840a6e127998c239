/*
 * Snapshot of a delivery problem: the constructor reads the flag and the text once from a
 * DeliveryProblem, and neither changes afterwards.
 */
package resto.iikonet.orders;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryProblem;

public class DeliveryProblemInfo {
    private final boolean hasProblem;

    @NotNull
    private final String problem;

    public DeliveryProblemInfo(@NotNull DeliveryProblem deliveryProblem) {
        hasProblem = deliveryProblem.hasProblem();
        problem = deliveryProblem.getProblem();
    }

    public boolean isHasProblem() {
        return hasProblem;
    }

    @NotNull
    public String getProblem() {
        return problem;
    }
}
