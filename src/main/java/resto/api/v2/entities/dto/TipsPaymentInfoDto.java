/*
 * Turns a tips payment setting into a JSON shape. The constructor replaces the linked payment type
 * and account with their UUIDs and copies the front visibility flag. Jackson works on the fields
 * directly, so the getters and setters serve only Java callers.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TipsPaymentInfo;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class TipsPaymentInfoDto {

    @NotNull
    private UUID paymentType;
    @NotNull
    private UUID account;
    private boolean visibleOnFront;

    private boolean deleted;

    /**
     * Leaves every field unset, which gives field-based deserialization an empty instance to fill.
     */
    protected TipsPaymentInfoDto() {
    }

    /**
     * The deleted flag is not copied and so stays false. A null payment type or account makes the
     * chained calls throw.
     */
    public TipsPaymentInfoDto(TipsPaymentInfo tipsPaymentInfo) {
        this.paymentType = tipsPaymentInfo.getPaymentType().getId().toUUID();
        this.account = tipsPaymentInfo.getAccount().getId().toUUID();
        this.visibleOnFront = tipsPaymentInfo.isVisibleOnFront();
    }

    @NotNull
    public UUID getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@NotNull UUID paymentType) {
        this.paymentType = paymentType;
    }

    @NotNull
    public UUID getAccount() {
        return account;
    }

    public void setAccount(@NotNull UUID account) {
        this.account = account;
    }

    public boolean isVisibleOnFront() {
        return visibleOnFront;
    }

    public void setVisibleOnFront(boolean visibleOnFront) {
        this.visibleOnFront = visibleOnFront;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
