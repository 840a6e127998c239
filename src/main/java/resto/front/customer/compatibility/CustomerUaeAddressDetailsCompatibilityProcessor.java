/*
 * Lets a Customer through replication only when UaeAddressingSystemHelper.isCustomerReplicatable
 * accepts it with the arguments 100 and 100. It has the same shape as the processor that passes 10
 * and 10, differing in those arguments and its change id.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.helper.UaeAddressingSystemHelper;
import resto.replication.processor.AbstractDataProcessor;

public class CustomerUaeAddressDetailsCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    protected CustomerUaeAddressDetailsCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Customer customer) {
        return UaeAddressingSystemHelper.isCustomerReplicatable(customer, 100, 100);
    }

    @Override
    public String getChangeId() {
        return "CustomerUaeAddressDetailsCompatibilityProcessor";
    }
}
