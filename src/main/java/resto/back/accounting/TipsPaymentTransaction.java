/*
 * Order payment transaction for tips that moves the given sum from the caller's account to the
 * cafe's incoming revenue account, tied to an order payment event. Its rows are told apart from
 * other OrderPaymentTransaction rows by the discriminator value TipsOT.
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
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@Deprecated
@DiscriminatorValue("TipsOT")
public class TipsPaymentTransaction extends OrderPaymentTransaction {
    @ConstructorWithoutArgs(publicInSharp = true)
    protected TipsPaymentTransaction() {}

    public TipsPaymentTransaction(@NotNull PaymentType paymentType,
                                  Account accountFrom,
                                  BigDecimal sum,
                                  OrderPaymentEvent event)
    {
        // The target account is not a parameter; it is looked up from the cafe setup at the moment
        // the object is built.
        super(paymentType,
              accountFrom,
              CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
              sum,
              null,
              null,
              event);
    }
}
