/*
 * Carries an incoming order together with the organization it targets, an optional delivery
 * terminal, the customer and further optional request fields. Both constructors copy the
 * organization string into restaurantId and organization, so both getters return the same value.
 * The first constructor fixes the terminal to null and takes a referrer id. The second takes a
 * terminal and leaves referrerId null. After construction, only the customer can be replaced.
 * Every other field keeps its constructor value, or its default of false or null.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerDto;

public class OrderRequest {

    @Deprecated
    @Nullable
    private final String restaurantId;
    @Nullable
    private final String organization;
    @Nullable
    private final UUID deliveryTerminalId;
    @NotNull
    private final Order order;

    @Nullable
    private CustomerDto customer;
    private boolean forbidConfirmation;
    private boolean isAggregator;
    @Nullable
    private String coupon;
    @Nullable
    private UUID referrerId;
    @Nullable
    private String customData; // произвольные данные
    @Nullable
    private String sourceKey;

    public OrderRequest(@NotNull String organization, @NotNull Order order, @Nullable CustomerDto customer, UUID referrerId) {
        // The deprecated field gets the same value as organization, so callers that still read
        // getRestaurantId see a consistent value.
        this.restaurantId = organization;
        this.organization = organization;
        this.order = order;
        this.customer = customer;
        // deliveryTerminalId is final, so this constructor must assign it, here to null.
        this.deliveryTerminalId = null;
        this.referrerId = referrerId;
    }

    public OrderRequest(@NotNull String organization, @Nullable UUID deliveryTerminalId,
                        @NotNull Order order, @Nullable CustomerDto customer) {
        this.restaurantId = organization;
        this.organization = organization;
        this.deliveryTerminalId = deliveryTerminalId;
        this.order = order;
        this.customer = customer;
    }

    @Nullable
    public UUID getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    @NotNull
    public Order getOrder() {
        return order;
    }

    @Nullable
    public CustomerDto getCustomer() {
        return customer;
    }

    /**
     * The customer is the only field that can be replaced after construction.
     */
    public void setCustomer(@Nullable CustomerDto customer) {
        this.customer = customer;
    }

    @Nullable
    public String getRestaurantId() {
        return restaurantId;
    }

    @Nullable
    public String getOrganization() {
        return organization;
    }

    public boolean isForbidConfirmation() {
        return forbidConfirmation;
    }

    public boolean isAggregator() {
        return isAggregator;
    }

    @Nullable
    public String getCoupon() {
        return coupon;
    }

    @Nullable
    public String getCustomData() {
        return customData;
    }

    @Nullable
    public UUID getReferrerId() {
        return referrerId;
    }

    @Nullable
    public String getSourceKey() {
        return sourceKey;
    }
}
