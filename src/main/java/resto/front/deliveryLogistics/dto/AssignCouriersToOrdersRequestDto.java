/*
 * Carries the input for assigning couriers to orders: a collection of couriers, a collection of
 * orders and the terminal's address as text. It only holds data. The collections are stored and
 * returned as the same references, so changes made through a getter's result show in this object.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class AssignCouriersToOrdersRequestDto {

    /**
     * Each field carries two annotations: the javax NotNull is checked only when Bean Validation
     * runs, while the JetBrains NotNull only guides static analysis and IDE warnings.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<CourierDto> couriers;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<OrderDto> orders;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    /**
     * Leaves all three fields null, so a validator checking the javax constraints rejects the
     * object until every setter has run.
     */
    public AssignCouriersToOrdersRequestDto() {
    }

    public AssignCouriersToOrdersRequestDto(
            @org.jetbrains.annotations.NotNull final Collection<CourierDto> couriers,
            @org.jetbrains.annotations.NotNull final Collection<OrderDto> orders,
            @org.jetbrains.annotations.NotNull final String terminalAddress
    ) {
        this.couriers = couriers;
        this.orders = orders;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<CourierDto> getCouriers() {
        return couriers;
    }

    public void setCouriers(@org.jetbrains.annotations.NotNull Collection<CourierDto> couriers) {
        this.couriers = couriers;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<OrderDto> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull Collection<OrderDto> orders) {
        this.orders = orders;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
