/*
 * Decides whether cached entities may replicate by requiring a city on every street they
 * reference. A street needs a city of its own. A customer needs one on the street of each address.
 * A delivery needs one on its own address street and also needs a replicatable customer. Other
 * entity types fall back to the base class decision.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.replication.processor.AbstractDataProcessor;

public class StreetCityCompatibilityProcessor extends AbstractDataProcessor<CachedEntity> {

    protected StreetCityCompatibilityProcessor() {
        super(CachedEntity.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CachedEntity entity) {
        if (entity instanceof Street) {
            return isStreetReplicatable((Street) entity);
        }

        if (entity instanceof Customer) {
            return isCustomerReplicatable((Customer) entity);
        }

        if (entity instanceof Delivery) {
            return isDeliveryReplicatable((Delivery) entity);
        }

        return super.isReplicatable(entity);
    }

    @Override
    public String getChangeId() {
        return "StreetCityCompatibilityProcessor";
    }

    private static boolean isStreetReplicatable(@NotNull Street street) {
        return street.getCity() != null;
    }

    private static boolean isCustomerReplicatable(@NotNull Customer customer) {
        // A customer with no addresses passes, and the first street without a city stops the loop
        // with false.
        for (final Address address : customer.getAddresses()) {
            if (!isStreetReplicatable(address.getStreet()))
                return false;
        }

         return true;
    }

    private static boolean isDeliveryReplicatable(@NotNull Delivery delivery) {
        // A delivery with no address passes this check but still needs a customer.
        final boolean isDeliveryItselfReplicatable =
                delivery.getAddress() == null ||
                isStreetReplicatable(delivery.getAddress().getStreet());

        final boolean isCustomerReplicatable =
                delivery.getCustomer() != null && isCustomerReplicatable(delivery.getCustomer());

         return isDeliveryItselfReplicatable && isCustomerReplicatable;
    }


}
