/*
 * Outcome of a customers upload as returned by the server. Besides the parent's success flag and
 * error text, it carries the revision reached, the customers and id bindings sent back, and the
 * phones and birthdays that were rejected, plus a count of filtered-out customers. The lists start
 * empty and the getters hand out these same instances rather than copies.
 */
package resto.iikonet.customers;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerDto;
import resto.iikonet.ReplicationResult;

public class CustomersReplicationResult extends ReplicationResult {
    /**
     * -1 when built by the no-arg constructor, otherwise the value passed in.
     */
    private final long revision;
    @Nullable
    private final Collection<CustomerDto> customers = Lists.newArrayList();
    @Nullable
    private final Collection<CustomerBinding> customerBindings = Lists.newArrayList();
    @Nullable
    private final Collection<String> invalidPhones = Lists.newArrayList();
    @Nullable
    private final Collection<String> invalidBirthdays = Lists.newArrayList();
    /**
     * Both constructors set this to 0.
     */
    private final int filteredOutCustomersQuantity;

    public CustomersReplicationResult(@NotNull UUID serverId, boolean success, String errorText, long revision) {
        super(serverId, success, errorText);
        this.revision = revision;
        this.filteredOutCustomersQuantity = 0;
    }

    /**
     * Used where no revision is known, so the revision is marked -1.
     */
    public CustomersReplicationResult() {
        revision = -1;
        filteredOutCustomersQuantity = 0;
    }

    @Nullable
    public Collection<CustomerBinding> getCustomerBindings() {
        return customerBindings;
    }

    @Nullable
    public Collection<CustomerDto> getCustomers() {
        return customers;
    }

    public long getRevision() {
        return revision;
    }

    @Nullable
    public Collection<String> getInvalidPhones() {
        return invalidPhones;
    }

    @Nullable
    public Collection<String> getInvalidBirthdays() {
        return invalidBirthdays;
    }

    public int getFilteredOutCustomersQuantity() {
        return filteredOutCustomersQuantity;
    }
}
