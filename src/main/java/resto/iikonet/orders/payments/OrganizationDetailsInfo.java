/*
 * Mutable record of the organization a payment is made for: an optional customer id, a required
 * name, and an optional code, accounting reason code and address. It is built either directly or
 * from the delivery-side class of the same simple name. DeliveryPaymentItem builds it only when
 * that source is present.
 */
package resto.iikonet.orders.payments;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganizationDetailsInfo {
    @Nullable
    private UUID customerId;
    @NotNull
    private String name;
    @Nullable
    private String code;
    @Nullable
    private String accountingReasonCode;
    @Nullable
    private String address;

    public OrganizationDetailsInfo(@Nullable UUID customerId, @NotNull String name, @Nullable String code, @Nullable String accountingReasonCode, @Nullable String address) {
        this.customerId = customerId;
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.address = address;
    }

    public OrganizationDetailsInfo(@NotNull resto.delivery.paymentitem.OrganizationDetailsInfo info) {
        // The source customer id is turned into a java.util.UUID through its toUUID method. The
        // remaining strings are taken unchanged.
        this.customerId = info.getCustomerId().toUUID();
        this.name = info.getName();
        this.code = info.getCode();
        this.accountingReasonCode = info.getAccountingReasonCode();
        this.address = info.getAddress();
    }

    @Nullable
    public UUID getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(@Nullable UUID customerId) {
        this.customerId = customerId;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    public String getCode() {
        return this.code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return this.accountingReasonCode;
    }

    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getAddress() {
        return this.address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }
}
