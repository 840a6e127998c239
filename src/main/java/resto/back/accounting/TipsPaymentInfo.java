/*
 * Value holder, stored as an entity field, that links one payment type to the account its tips are
 * written off from, plus flags for front visibility and deletion. TipsType keeps a set of these,
 * and TipsService checks that set before saving: every account must have one of the allowed types
 * and no payment type may appear twice.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.front.payment.PaymentType;

@DataClassEntityField
public class TipsPaymentInfo {

    /**
     * Тип платежа, учавствует в распределении чаевых
     */
    @NotNull
    private PaymentType paymentType;

    /**
     * Счет, с которого списываются чаевые
     */
    @NotNull
    private Account account;

    /**
     * Отображать на фронте
     */
    private boolean visibleOnFront;

    /**
     * Удален
     */
    private boolean deleted;

    protected TipsPaymentInfo() {
        paymentType = null;
        account = null;
    }

    public TipsPaymentInfo(@NotNull PaymentType paymentType,
                           @NotNull Account account,
                           boolean visibleOnFront,
                           boolean deleted)
    {
        this.paymentType = paymentType;
        this.account = account;
        this.visibleOnFront = visibleOnFront;
        this.deleted = deleted;
    }

    @NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@NotNull Account account) {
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

    @Override
    public String toString() {
        // Prints the four fields in declaration order, for example TipsPaymentInfo{type, account,
        // true, false}.
        return String.format("TipsPaymentInfo{%s, %s, %s, %s}", paymentType, account, visibleOnFront, deleted);
    }
}
