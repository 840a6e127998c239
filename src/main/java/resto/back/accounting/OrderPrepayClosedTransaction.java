/*
 * Deprecated order payment transaction stored under the OPCT discriminator and built from explicit
 * arguments rather than from a payment event.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ICafeSession;
import resto.front.payment.PaymentType;

/**
 * Сумма переводится со счёта поступлений выручки на счёт предоплат.
 */
@Deprecated
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("OPCT")
public class OrderPrepayClosedTransaction extends OrderPaymentTransaction {

    protected OrderPrepayClosedTransaction() {}

    public OrderPrepayClosedTransaction(@NotNull PaymentType paymentType,
                                        BigDecimal sum,
                                        ICafeSession cafeSession,
                                        Guid orderId) {
        // Uses the current time, the cafe's revenue-incoming and prepay accounts, the user from
        // TerminalSessionImpl.getUserSafe() as cashier, and a fixed PREPAY_CLOSED type.
        // Counteragents, auth and cause event are left null, so the record has no link back to a
        // payment event.
        super(
                new Date(),
                paymentType,
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                CafeSetup.getCafe().getAccounts().getPrepayAccount(),
                sum,
                null,
                null,
                TerminalSessionImpl.getUserSafe(),
                cafeSession,
                null,
                null,
                orderId,
                TransactionType.PREPAY_CLOSED
        );
    }

}
