/*
 * Something bound to a customer (a delivery, a reservation), whose customer is kept with the order
 * it belongs to.
 */
package resto.front.customer;

import org.jetbrains.annotations.Nullable;

public interface WithCustomer {

    @Nullable
    Customer getCustomer();

    void setCustomer(@Nullable Customer customer);
}
