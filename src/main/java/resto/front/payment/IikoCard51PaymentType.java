/*
 * Non-cash payment through the loyalty card service (version 5.1): paying with the guest's card
 * balance. Marketing campaigns of the service are bound to the type by its id.
 */
package resto.front.payment;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class IikoCard51PaymentType extends NonCashPaymentType {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard51PaymentType() {
    }
}
