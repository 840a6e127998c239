/*
 * Carries the input for computing when couriers come back: each courier is paired with one order,
 * plus the terminal's address as text. The pairs sit in a Map keyed by CourierDto, so a courier
 * can appear with at most one order. Lookups depend on how CourierDto compares as a key.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Dto для вычисления времени, когда курьер вернется в ресторан
 */
@DataClass
public class CourierComeBackTimeRequestDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CourierDto, OrderDto> couriersWithOrder;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    /**
     * Leaves both fields null, so javax validation fails until both setters have run.
     */
    public CourierComeBackTimeRequestDto() {}

    public CourierComeBackTimeRequestDto(
            @org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder,
            @org.jetbrains.annotations.NotNull String terminalAddress
    ) {
        this.couriersWithOrder = couriersWithOrder;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CourierDto, OrderDto> getCouriersWithOrder() {
        return couriersWithOrder;
    }

    /**
     * Stores the caller's map reference, so later changes to that map are seen through this
     * object.
     */
    public void setCouriersWithOrder(@org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder) {
        this.couriersWithOrder = couriersWithOrder;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
