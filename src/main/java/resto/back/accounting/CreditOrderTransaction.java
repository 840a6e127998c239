/*
 * Payment of an order on credit: the sum moves from the revenue incoming account to the guests'
 * deposits account, charged to the counteragent who took the credit.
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
import resto.front.User;
import resto.front.payment.CreditPaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CreOT")
public class CreditOrderTransaction extends OrderPaymentTransaction {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CreditOrderTransaction() {
    }

    public CreditOrderTransaction(BigDecimal sum, @NotNull User counteragent, OrderPaymentEvent event, @NotNull CreditPaymentType paymentType) {
        super(paymentType,
              CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
              CafeSetup.getCafe().getAccounts().getClientDeposits(),
              sum,
              null,
              counteragent,
              event);
    }

    /**
     * The counteragent who took the credit.
     */
    public User getCounteragent() {
        return getCounteragentTo();
    }
}
