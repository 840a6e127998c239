/*
 * Deprecated order payment transaction stored under the OPreT discriminator and built entirely
 * from an order payment event plus the given accounts and sum.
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
import resto.front.User;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@Deprecated
@DiscriminatorValue("OPreT")
public class OrderPrepayTransaction extends OrderPaymentTransaction {

    protected OrderPrepayTransaction() {}

    public OrderPrepayTransaction(@NotNull PaymentType paymentType,
                                  Account accountFrom,
                                  Account accountTo,
                                  BigDecimal sum,
                                  User counteragentFrom,
                                  User counteragentTo,
                                  OrderPaymentEvent event) {
        // Unlike OrderPrepayClosedTransaction, the transaction type is not fixed here. The
        // superclass constructor takes it from the payment type.
        super(paymentType, accountFrom, accountTo, sum, counteragentFrom, counteragentTo, event);
    }

}
