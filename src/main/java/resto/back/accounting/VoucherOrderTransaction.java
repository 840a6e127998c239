/*
 * Payment of an order with vouchers: a card payment that also keeps the nominal of one voucher
 * and how many vouchers were given.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.front.User;
import resto.front.payment.VoucherPaymentType;

/**
 * Records an order paid with vouchers as a card order transaction that also stores the nominal of
 * one voucher and how many vouchers were given. The nominal is copied from the voucher payment
 * type when the transaction is built, and neither field changes afterwards because only getters
 * follow.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("VouchOT")
public class VoucherOrderTransaction extends CardOrderTransaction {

    /**
     * May hold null because it is whatever the payment type returned, so callers of getNominal
     * must handle a missing nominal.
     */
    @DefaultNull
    @Nullable
    private BigDecimal nominal;

    private int vouchersNum;

    /**
     * Used by the persistence layer, which fills the fields directly because access is by field;
     * until then nominal is null and vouchersNum zero.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected VoucherOrderTransaction() {
    }

    public VoucherOrderTransaction(@NotNull VoucherPaymentType paymentType, BigDecimal sum, @Nullable User counteragent,
                                   OrderPaymentEvent event, int vouchersNum) {
        super(paymentType, sum, counteragent, event);
        // BigDecimal is immutable, so a later change of the payment type's nominal does not alter
        // transactions already recorded.
        this.nominal = paymentType.getNominal();
        this.vouchersNum = vouchersNum;
    }

    @Nullable
    public BigDecimal getNominal() {
        return nominal;
    }

    public int getVouchersNum() {
        return vouchersNum;
    }
}
