/*
 * Short state of a delivery order exchanged with the courier mobile app: status, problem, delivery
 * time ("dd.MM.yyyy HH:mm:ss"), revision and place in the courier's route.
 */
package resto.iikonet.mobiledelivery.dto;

import java.util.UUID;

import resto.frontDelivery.dto.order.DeliveryProblemDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;

/**
 * deliveryDate has a getter but no setter, and indexInCourierRoute has a setter but no getter. So
 * within this class the date is only read and the route index only written.
 */
public class UpdateDeliveryOrderDto {
    private UUID deliveryId;
    private DeliveryStatusDto deliveryStatus;
    private DeliveryProblemDto problem;
    private String deliveryDate;
    /**
     * A primitive int, so it reads 0 until setRevision is called.
     */
    private int revision;
    /**
     * Boxed, so null is accepted and stored, while revision can't be null.
     */
    private Integer indexInCourierRoute;

    public UUID getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(UUID deliveryId) {
        this.deliveryId = deliveryId;
    }

    public DeliveryStatusDto getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatusDto deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public DeliveryProblemDto getProblem() {
        return problem;
    }

    public void setProblem(DeliveryProblemDto problem) {
        this.problem = problem;
    }

    /**
     * Returns the raw text. Parsing it, and handling null, is up to the caller.
     */
    public String getDeliveryDate() {
        return deliveryDate;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * Null is stored as given. The value can't be read back through this class.
     */
    public void setIndexInCourierRoute(Integer indexInCourierRoute) {
        this.indexInCourierRoute = indexInCourierRoute;
    }
}
