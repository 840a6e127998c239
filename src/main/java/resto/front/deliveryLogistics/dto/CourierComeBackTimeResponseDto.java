/*
 * Wraps the list of CourierComeBackTimeDto results of a come-back-time calculation, storing and
 * returning the caller's list reference unchanged.
 */
package resto.front.deliveryLogistics.dto;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Dto возвращаемого значения
 */
@DataClass
public class CourierComeBackTimeResponseDto {

    @NotNull
    private List<CourierComeBackTimeDto> couriersComeBackTimes;

    /**
     * Leaves the list null, so getCouriersComeBackTimes returns null until the setter or the other
     * constructor supplies a list.
     */
    public CourierComeBackTimeResponseDto() {}

    public CourierComeBackTimeResponseDto(@NotNull List<CourierComeBackTimeDto> couriersComeBackTimes) {
        this.couriersComeBackTimes = couriersComeBackTimes;
    }

    @NotNull
    public List<CourierComeBackTimeDto> getCouriersComeBackTimes() {
        return couriersComeBackTimes;
    }

    public void setCouriersComeBackTimes(@NotNull List<CourierComeBackTimeDto> couriersComeBackTimes) {
        this.couriersComeBackTimes = couriersComeBackTimes;
    }
}
