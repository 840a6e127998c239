/*
 * Pairs a courier user with the number of deliveries counted for that courier, with a getter and
 * setter for each field. The terminal workload DTO keeps these in a list.
 */
package resto.frontDelivery.dto.terminalWorkload;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.frontDelivery.dto.user.UserDto;

@DataClass
public class CourierWorkloadDto {
    @NotNull
    private UserDto courier;
    private int deliveriesCount;

    public CourierWorkloadDto(@NotNull UserDto courier, int deliveriesCount) {
        this.courier = courier;
        this.deliveriesCount = deliveriesCount;
    }

    /**
     * Leaves courier null and deliveriesCount zero until the setters are called.
     */
    protected CourierWorkloadDto() {
        // DO NOT DELETE
    }

    @NotNull
    public UserDto getCourier() {
        return courier;
    }

    public void setCourier(@NotNull UserDto courier) {
        this.courier = courier;
    }

    public int getDeliveriesCount() {
        return deliveriesCount;
    }

    public void setDeliveriesCount(int deliveriesCount) {
        this.deliveriesCount = deliveriesCount;
    }
}
