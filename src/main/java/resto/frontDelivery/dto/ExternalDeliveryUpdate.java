/*
 * Groups the data for one external delivery update: the order, an optional customer and terminal
 * id, a confirmation-blocking flag, an optional sum, and a list of customers with counteragent
 * info. Everything is set once in the constructor and only read through getters afterwards.
 */
package resto.frontDelivery.dto;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;

public class ExternalDeliveryUpdate {
    @Nullable
    private final CustomerDto customer;
    @NotNull
    private final DeliveryOrderDto deliveryOrder;
    @Nullable
    private final Guid deliveryTerminalId;
    private final boolean forbidConfirm;
    /**
     * The list reference is stored and returned as given, so any change made through it by the
     * caller or a reader is visible to all holders.
     */
    @NotNull
    private final List<CustomerDto> customersWithCounteragentInfoDto;
    /**
     * The only field without final, although nothing shown changes it after construction. It is
     * null when the caller passed none.
     */
    @Nullable
    private BigDecimal discountOrIncreaseSum;

    /**
     * No null checks are made here. The NotNull annotations on deliveryOrder and the list are
     * contracts that callers must keep.
     */
    public ExternalDeliveryUpdate(@Nullable CustomerDto customer,
                                  @NotNull DeliveryOrderDto deliveryOrder,
                                  @Nullable Guid deliveryTerminalId,
                                  boolean forbidConfirm,
                                  @Nullable BigDecimal discountOrIncreaseSum,
                                  @NotNull List<CustomerDto> customersWithCounteragentInfoDto) {
        this.customer = customer;
        this.deliveryOrder = deliveryOrder;
        this.deliveryTerminalId = deliveryTerminalId;
        this.forbidConfirm = forbidConfirm;
        this.discountOrIncreaseSum = discountOrIncreaseSum;
        this.customersWithCounteragentInfoDto = customersWithCounteragentInfoDto;
    }

    @Nullable
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    @Nullable
    public CustomerDto getCustomer() {
        return customer;
    }

    @NotNull
    public DeliveryOrderDto getDeliveryOrder() {
        return deliveryOrder;
    }

    public boolean isForbidConfirm() {
        return forbidConfirm;
    }

    @Nullable
    public BigDecimal getDiscountOrIncreaseSum() {
        return discountOrIncreaseSum;
    }

    @NotNull
    public List<CustomerDto> getCustomersWithCounteragentInfoDto() {
        return customersWithCounteragentInfoDto;
    }
}
