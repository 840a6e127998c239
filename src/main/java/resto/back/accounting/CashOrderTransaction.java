/*
 * Payment of an order in cash: the sum moves from the revenue incoming account to the given cash
 * account.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;
import resto.front.payment.CashPaymentType;

/**
 * Mapped by JPA's default single-table inheritance. Rows of this class carry the discriminator
 * value CshOT, which must stay distinct from the values of the other transaction subclasses.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CshOT")
public class CashOrderTransaction extends OrderPaymentTransaction {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashOrderTransaction() {
    }

    public CashOrderTransaction(@NotNull CashPaymentType paymentType, BigDecimal sum, OrderPaymentEvent event, Account cashAccount) {
        // The from account is read from the CafeSetup chart at the moment the transaction is
        // built. The second null sits where CreditOrderTransaction passes its counteragent, so a
        // cash payment has none.
        super(paymentType,
              CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
              cashAccount,
              sum,
              null,
              null,
              event);
    }
}
