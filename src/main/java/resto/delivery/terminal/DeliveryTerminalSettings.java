/*
 * Settings a delivery terminal reports about itself: the average time, in minutes, it takes to
 * process a courier order and a self-service order. Embedded in the delivery terminal.
 */
package resto.delivery.terminal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Two whole-minute processing-time values stored as columns of the owning entity rather than in a
 * table of their own, with JPA reading and writing the fields directly; the full constructor sets
 * both at once, and each setter changes one on its own without any range check.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class DeliveryTerminalSettings {

    /**
     * Minutes for a courier order; as a primitive int it reads as 0 when never set, since the
     * no-argument constructor leaves it untouched.
     */
    private int averageDeliveryProcessingTimeInMinutes;
    /**
     * Minutes for a self-service order, with the same zero default as the courier value.
     */
    private int averageDeliverySelfServiceProcessingTimeInMinutes;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DeliveryTerminalSettings() {
    }

    public DeliveryTerminalSettings(int averageDeliveryProcessingTimeInMinutes, int averageDeliverySelfServiceProcessingTimeInMinutes) {
        this.averageDeliveryProcessingTimeInMinutes = averageDeliveryProcessingTimeInMinutes;
        this.averageDeliverySelfServiceProcessingTimeInMinutes = averageDeliverySelfServiceProcessingTimeInMinutes;
    }

    public int getAverageDeliveryProcessingTimeInMinutes() {
        return averageDeliveryProcessingTimeInMinutes;
    }

    public void setAverageDeliveryProcessingTimeInMinutes(int averageDeliveryProcessingTimeInMinutes) {
        this.averageDeliveryProcessingTimeInMinutes = averageDeliveryProcessingTimeInMinutes;
    }

    public int getAverageDeliverySelfServiceProcessingTimeInMinutes() {
        return averageDeliverySelfServiceProcessingTimeInMinutes;
    }

    public void setAverageDeliverySelfServiceProcessingTimeInMinutes(int averageDeliverySelfServiceProcessingTimeInMinutes) {
        this.averageDeliverySelfServiceProcessingTimeInMinutes = averageDeliverySelfServiceProcessingTimeInMinutes;
    }
}
