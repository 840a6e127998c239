/*
 * Lets a Customer through replication only when UaeAddressingSystemHelper.isCustomerReplicatable
 * accepts it with the arguments 10 and 10. All filtering rests on that helper, and the base class
 * check is not consulted.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.helper.UaeAddressingSystemHelper;
import resto.replication.processor.AbstractDataProcessor;

public class CustomerAddressInUaeAddressingSystemCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    protected CustomerAddressInUaeAddressingSystemCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Customer customer) {
        return UaeAddressingSystemHelper.isCustomerReplicatable(customer, 10, 10);
    }

    @Override
    public String getChangeId() {
        return "CustomerAddressInUaeAddressingSystemProcessor";
    }
}
