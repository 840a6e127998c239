/*
 * Carries a payment's receipt request and the contact and place strings that go with it, as one
 * mutable value object. It is filled either field by field or from the delivery-side class of the
 * same simple name. DeliveryPaymentItem takes the second route when it converts a delivery
 * payment.
 */
package resto.iikonet.orders.payments;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChequeAdditionalInfo {
    /**
     * The flag is a primitive, so it always has a value, while each of the string fields below may
     * be null on its own.
     */
    private boolean needReceipt;
    @Nullable
    private String phone;
    @Nullable
    private String email;
    @Nullable
    private String settlementPlace;
    @Nullable
    private String retailAddress;

    public ChequeAdditionalInfo(boolean needReceipt, @Nullable String phone, @Nullable String email, @Nullable String settlementPlace, @Nullable String retailAddress) {
        this.needReceipt = needReceipt;
        this.phone = phone;
        this.email = email;
        this.settlementPlace = settlementPlace;
        this.retailAddress = retailAddress;
    }

    /**
     * The receipt flag comes from isNeedReceiptStrict rather than a plain getter. The four strings
     * are taken as returned, nulls included.
     */
    public ChequeAdditionalInfo(@NotNull resto.delivery.paymentitem.ChequeAdditionalInfo info) {
        this.needReceipt = info.isNeedReceiptStrict();
        this.phone = info.getPhone();
        this.email = info.getEmail();
        this.settlementPlace = info.getSettlementPlace();
        this.retailAddress = info.getRetailAddress();
    }

    public boolean isNeedReceipt() {
        return this.needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    @Nullable
    public String getPhone() {
        return this.phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    @Nullable
    public String getEmail() {
        return this.email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    @Nullable
    public String getSettlementPlace() {
        return this.settlementPlace;
    }

    public void setSettlementPlace(@Nullable String settlementPlace) {
        this.settlementPlace = settlementPlace;
    }

    @Nullable
    public String getRetailAddress() {
        return this.retailAddress;
    }

    public void setRetailAddress(@Nullable String retailAddress) {
        this.retailAddress = retailAddress;
    }
}
