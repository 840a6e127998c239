/*
 * Keeps customers without a creation date out of replication by overriding only isReplicatable.
 * All other processing stays with the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.processor.AbstractDataProcessor;

public class CustomerCreatedDateCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerCreatedDateCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Customer o) {
        // Any non-null creation date passes, and a null date excludes the customer.
        return o.getDateCreated() != null;
    }

    @Override
    public String getChangeId() {
        return "CustomerCreatedDateCompatibilityProcessor";
    }
}
